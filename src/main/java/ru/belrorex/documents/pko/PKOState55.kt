package ru.belrorex.documents.pko

import android.os.Parcel
import android.os.Parcelable
import ru.pelsatro.documents.pko.PKODocument54
import ru.pelsatro.documents.pko.PKOState54

/**
 * State of the 5.5 cash receipt screen: the 5.4 state whose copies keep the 5.5 type (the
 * document is a [PKODocument55]).
 */
open class PKOState55(
    doc: PKODocument54,
    isModified: Boolean,
    clientInfo: String,
    error: String?
) : PKOState54(doc, isModified, clientInfo, error) {

    open fun copy(
        doc: PKODocument54 = this.doc,
        isModified: Boolean = this.isModified,
        clientInfo: String = this.clientInfo,
        error: String? = this.error
    ): PKOState55 = PKOState55Parcelable(doc, isModified, clientInfo, error)

    override fun with(doc: PKODocument54, isModified: Boolean, clientInfo: String, error: String?): PKOState54 =
        copy(doc, isModified, clientInfo, error)
}

/** The 5.5 state as it is saved with the screen (restored as a 5.5 state). */
class PKOState55Parcelable(
    doc: PKODocument54,
    isModified: Boolean,
    clientInfo: String,
    error: String?
) : PKOState55(doc, isModified, clientInfo, error) {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PKOState55Parcelable> = object : Parcelable.Creator<PKOState55Parcelable> {
            override fun createFromParcel(parcel: Parcel): PKOState55Parcelable {
                // Same layout as PKOState54 writes.
                val state = PKOState54.CREATOR.createFromParcel(parcel)
                return PKOState55Parcelable(state.doc, state.isModified, state.clientInfo, state.error)
            }

            override fun newArray(size: Int) = arrayOfNulls<PKOState55Parcelable>(size)
        }
    }
}
