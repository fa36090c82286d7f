package ru.pelsatro.documents.pko

import android.os.Parcel
import android.os.Parcelable

/**
 * State of the cash receipt screen. Every change goes through [PKOController54], which returns a
 * new state, and [PKOActivity.render] shows it.
 *
 * @property doc        the document being edited
 * @property isModified the document was changed since it was opened or saved
 * @property clientInfo text about the client (his debt) shown under the client
 * @property error      error text to show, null when there is none
 */
open class PKOState54(
    open val doc: PKODocument54,
    open val isModified: Boolean,
    open val clientInfo: String,
    open val error: String?
) : Parcelable {

    /** A copy with the given values changed; a later version's state returns its own type. */
    open fun with(
        doc: PKODocument54 = this.doc,
        isModified: Boolean = this.isModified,
        clientInfo: String = this.clientInfo,
        error: String? = this.error
    ): PKOState54 = PKOState54(doc, isModified, clientInfo, error)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The document travels in its parcelable form (PKODocument54.copy gives one).
        dest.writeParcelable(doc as? Parcelable ?: doc.copy { } as Parcelable, flags)
        dest.writeInt(if (isModified) 1 else 0)
        dest.writeString(clientInfo)
        dest.writeString(error)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PKOState54> = object : Parcelable.Creator<PKOState54> {
            override fun createFromParcel(parcel: Parcel): PKOState54 = PKOState54(
                parcel.readParcelable<Parcelable>(PKOState54::class.java.classLoader) as PKODocument54,
                parcel.readInt() != 0,
                parcel.readString() ?: "",
                parcel.readString()
            )

            override fun newArray(size: Int) = arrayOfNulls<PKOState54>(size)
        }
    }
}
