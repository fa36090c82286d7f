/*
 * Binds the sale-order logic inherited from SaleOrderDocument to the Orders header table and the
 * OrderTables line table, and opens it in the shared SaleOrderActivity.
 */
package ru.quadato.documents;

import android.app.Activity;
import android.content.Intent;

import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.Globals;

public class OrderDocument extends SaleOrderDocument {
	public OrderDocument() {
		HeaderTable = Globals.CurrentDatabase.getMetadata().Tables.get("Orders");
		TableTable = Globals.CurrentDatabase.getMetadata().Tables.get("OrderTables");
	}

	@Override
	public void Open(Activity context, int id) throws MessageException {
		super.Open(context, id);
		// Открытие интерфейса для работы с документом
		Intent intent = new Intent();
		intent.setClass(Globals.context, SaleOrderActivity.class);
		intent.setAction("Open");
		// DocType tells the shared screen which kind of document it is editing.
		intent.putExtra("DocType", "Order");
		intent.putExtra("ID", id);
		context.startActivity(intent);
	}

}
