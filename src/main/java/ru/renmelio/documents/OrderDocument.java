/*
 * Order form of the shared sale/order document: it binds the Orders and OrderTables tables and
 * opens the shared SaleOrderActivity with DocType "Order", so that screen knows which kind it
 * edits.
 */
package ru.renmelio.documents;

import android.app.Activity;
import android.content.Intent;

import ru.drarilix.multiversion.Globals;

public class OrderDocument extends SaleOrderDocument {
    
    public OrderDocument() {
    	HeaderTable = Globals.CurrentDatabase.getMetadata().Tables.get("Orders");
        TableTable = Globals.CurrentDatabase.getMetadata().Tables.get("OrderTables");
    }

    public void Open(Activity sender, int Number) {
        super.Open(sender, Number);

        Intent it = new Intent();
        it.setClass(Globals.context, SaleOrderActivity.class);
        it.setAction("Open");
        it.putExtra("DocType", "Order");
        it.putExtra("ID", Number);

        sender.startActivity(it);
    }

}
