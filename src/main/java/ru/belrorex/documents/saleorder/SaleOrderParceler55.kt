package ru.belrorex.documents.saleorder

import android.os.Parcel
import android.os.Parcelable

/**
 * Writes and reads the 5.5 document of a saved sale order screen. The document is one of the
 * parcelable 5.5 forms (OrderDocumentParcelable or SaleDocumentParcelable, which New, Load and
 * copy return); the parcel records its class, so the same kind comes back.
 */
object SaleOrderParceler55 {

    fun write(doc: SaleOrderDocument, dest: Parcel, flags: Int) {
        dest.writeParcelable(doc as Parcelable, flags)
    }

    fun create(parcel: Parcel): SaleOrderDocument =
        parcel.readParcelable<Parcelable>(SaleOrderParceler55::class.java.classLoader) as SaleOrderDocument
}
