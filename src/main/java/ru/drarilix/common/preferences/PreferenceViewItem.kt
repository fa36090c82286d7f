/*
 * Preference row contract: supplies its own view, handles clicks and receives activity results.
 */
package ru.drarilix.common.preferences

import android.content.Intent
import android.view.View

interface PreferenceViewItem {

    fun getView(): View

    fun onClick()

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

}
