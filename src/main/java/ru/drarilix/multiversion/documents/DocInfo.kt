/*
 * Describes one document kind: its class, functions that create a new document or load a stored
 * one, its screen class, display text, export and photo prefixes, database tables and icon. It is
 * a Parcelable so it can be passed between Android components. writeToParcel and
 * Creator.createFromParcel must handle the ten values in the same order. Both function values must
 * be Serializable at runtime.
 */
package ru.drarilix.multiversion.documents

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import ru.drarilix.multiversion.database.Metadata

class DocInfo(
        val docClass: Class<*>,
        val new: (DrariLixContext)->DrariLixDocument,
        val load: (DrariLixContext, Int)->DrariLixDocument,
        val activityClass: Class<*>,
        val descr: String,
        val exportPrefix: String,
        val headerTable: Metadata.Table,
        val tableTable: Metadata.Table?,
        val drawableId: Int,
        val photoPrefix: String): Parcelable
{
    // The text form is the description alone.
    override fun toString() = descr

    // Equality depends only on the canonical name of docClass; no other field is compared.
    override fun equals(other: Any?): Boolean
    {
        if (this === other) return true

        if (other == null) return false

        other as DocInfo

        return docClass.canonicalName === other.docClass.canonicalName
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int)
    {
        dest.writeSerializable(docClass)
        // Each function value is cast to Serializable here, so one that is not Serializable fails
        // with ClassCastException.
        dest.writeSerializable(new as Serializable)
        dest.writeSerializable(load as Serializable)
        dest.writeSerializable(activityClass)
        dest.writeString(descr)
        dest.writeString(exportPrefix)
        dest.writeParcelable(headerTable, flags)
        // tableTable may be null, and the reading side accepts null for it.
        dest.writeParcelable(tableTable, flags)
        dest.writeInt(drawableId)
        dest.writeString(photoPrefix)
    }

    // Reads the values back in writeToParcel's order. descr, exportPrefix, photoPrefix and
    // headerTable must be non-null or the !! throws.
    class Creator: Parcelable.Creator<DocInfo?>
    {
        override fun createFromParcel(parcel: Parcel): DocInfo =
                DocInfo(
                        parcel.readSerializable() as Class<*>,
                        parcel.readSerializable() as (DrariLixContext)->DrariLixDocument,
                        parcel.readSerializable() as (DrariLixContext, Int)->DrariLixDocument,
                        parcel.readSerializable() as Class<*>,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readParcelable<Metadata.Table>(DocInfo::class.java.classLoader)!!,
                        parcel.readParcelable<Metadata.Table?>(DocInfo::class.java.classLoader),
                        parcel.readInt(),
                        parcel.readString()!!
                )

        override fun newArray(size: Int) = arrayOfNulls<DocInfo>(size)
    }

    companion object
    {
        // Android finds the Parcelable creator through this static CREATOR field, which @JvmField
        // exposes.
        @JvmField val CREATOR = Creator()
    }

}
