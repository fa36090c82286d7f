package ru.pelsatro.dbwidgets.docreason

import android.os.Parcelable
import java.util.Date
import kotlinx.parcelize.Parcelize
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.dbobjects.Firm

/**
 * The filter and the marks of the basis documents screen, kept over a recreation: the document
 * table the bases are for ([idTable]), the PKO being filled ([idPko], 0 for none), the date the
 * bases are not later than, the client, contract and firm (empty ones do not filter), the kind
 * of basis ([typeReason]) and the ids of the marked bases.
 */
@Parcelize
data class DocReasonActivityState(
    val idTable: Int,
    val idPko: Int,
    val date: Date?,
    val client: Client,
    val contract: Contract,
    val firm: Firm,
    val typeReason: Int,
    val selected: MutableSet<String>
) : Parcelable
