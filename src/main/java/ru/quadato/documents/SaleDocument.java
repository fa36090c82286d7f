/*
 * Reuses all SaleOrderDocument behaviour but stores data in the Invoices and InvoiceTables tables,
 * and opens the shared SaleOrderActivity tagged as a sale.
 */
package ru.quadato.documents;

import android.app.Activity;
import android.content.Intent;

import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.Globals;

public class SaleDocument extends SaleOrderDocument {
    public SaleDocument() {
        HeaderTable = Globals.CurrentDatabase.getMetadata().Tables.get("Invoices");
        TableTable = Globals.CurrentDatabase.getMetadata().Tables.get("InvoiceTables");
    }

    public void Open(Activity activity, int Id) throws MessageException {
        super.Open(activity, Id);
        Intent i = new Intent();
        i.setClass(Globals.context, SaleOrderActivity.class);
        i.setAction("Open");
        // The shared activity reads DocType to tell a sale from an order.
        i.putExtra("DocType", "Sale");
        i.putExtra("ID", Id);
        activity.startActivity(i);
    }
}
