@file:JvmName("GoodsTableViewHolderKt")

package ru.drarilix.multiversion.documents

import android.net.Uri
import ru.drarilix.multiversion.PhotoOwner

/**
 * Returns null instead of an empty list, so callers can use ?. and ?: for the no-photo case.
 */
internal fun retrievePhotos(contextDrariLix: DrariLixContext, row: GoodRow, uriPhotoRoot: Uri) =
	PhotoOwner.Util.retrievePhotos(contextDrariLix, row.good!!, uriPhotoRoot).let {
		if (it.isEmpty()) null else it
	}
