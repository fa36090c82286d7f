/*
 * Describes each kind of document the app handles: the document class to create, the activity that
 * shows it, its display label, the metadata tables for its header and its rows, the prefix used on
 * export, and its icon. fromClass builds one descriptor per known document class and reads table
 * metadata from Globals.CurrentDatabase, so a database must be open before fromClass or getAll is
 * called. getAll returns descriptors in a fixed order, and getDocument then creates a fresh
 * document instance by reflection.
 */
package ru.quadato.documents;

import ru.drarilix.common.Log;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.database.Metadata;
import ru.drarilix.resources.R;

public class DocInfo {
	/**
	 * Metadata of the table holding one header record per document; TableTable is the table for
	 * its row lines.
	 */
	public Metadata.Table HeaderTable;
	public Metadata.Table TableTable;
	public String Descr;
	public String exportPrefix;

	public int drawableId;

	/**
	 * Returns Descr, so the label is what appears wherever a descriptor is rendered as text.
	 */
	@Override
	public String toString() {
		return Descr;
	}

	/**
	 * getDocument needs this class to have a public no-argument constructor.
	 */
	public Class<?> DocClass;
	private Class<?> ActivityClass;

	/**
	 * Any failure is caught, logged and turned into a null return, so callers must check for null.
	 * This covers a missing constructor, a constructor that throws, a class that is not a
	 * DrariLixDocument (ClassCastException) and a null DocClass (NullPointerException).
	 */
	public DrariLixDocument getDocument() {
		try {
			return (DrariLixDocument) DocClass.getConstructor().newInstance();
		} catch (Exception e) {
			Log.logError(e);
			return null;
		}
	}

	/**
	 * Matches by exact class equality, so a subclass or an unlisted class returns null. The
	 * metadata is fetched even when no branch matches.
	 */
	public static DocInfo fromClass(Class<?> cls) {
		DocInfo res = null;
		Metadata meta = Globals.CurrentDatabase.getMetadata();
		if (cls.equals(OrderDocument.class)) {
			res = new DocInfo();
			res.DocClass = OrderDocument.class;
			res.ActivityClass = SaleOrderActivity.class;
			res.Descr = "Заказ";
			res.HeaderTable = meta.Tables.get("Orders");
			res.TableTable = meta.Tables.get("OrderTables");
			res.exportPrefix = "Request";
			res.drawableId = R.drawable.doc_zayavka;
		} else if (cls.equals(SaleDocument.class)) {
			res = new DocInfo();
			res.DocClass = SaleDocument.class;
			res.ActivityClass = SaleOrderActivity.class;
			res.Descr = "Продажа";
			res.HeaderTable = meta.Tables.get("Invoices");
			res.TableTable = meta.Tables.get("InvoiceTables");
			res.exportPrefix = "Invoice";
			res.drawableId = R.drawable.doc_prodaja;
		} else if (cls.equals(BuyDocument.class)) {
			res = new DocInfo();
			res.DocClass = BuyDocument.class;
			res.ActivityClass = BuyActivity.class;
			res.Descr = "Покупка";
			res.HeaderTable = meta.Tables.get("ReceiptInvoices");
			res.TableTable = meta.Tables.get("ReceiptInvoiceTables");
			res.exportPrefix = "ReceiptInvoice";
			res.drawableId = R.drawable.doc_pokupka;
		} else if (cls.equals(NewClientDocument.class)) {
			res = new DocInfo();
			res.DocClass = NewClientDocument.class;
			res.ActivityClass = NewClientActivity.class;
			res.Descr = "Новый клиент";
			res.HeaderTable = meta.Tables.get("NewClients");
			// Set to null explicitly because this kind has no row table.
			res.TableTable = null;
			res.exportPrefix = "NewClient";
			res.drawableId = R.drawable.clients;
		} else if (cls.equals(PKODocument.class)) {
			res = new DocInfo();
			res.DocClass = PKODocument.class;
			res.ActivityClass = PKOActivity.class;
			res.Descr = "Прих. кассовый ордер";
			res.HeaderTable = meta.Tables.get("PKOs");
			res.TableTable = null;
			res.exportPrefix = "PKO";
			res.drawableId = R.drawable.doc_pko;
		} else if (cls.equals(AnketaDocument.class)) {
			res = new DocInfo();
			res.DocClass = AnketaDocument.class;
			res.ActivityClass = AnketaActivity.class;
			res.Descr = "Анкета";
			res.HeaderTable = meta.Tables.get("Ankets");
			res.TableTable = meta.Tables.get("AnketaTables");
			res.exportPrefix = "Anketa";
			res.drawableId = R.drawable.doc_ankets;
		} else if (cls.equals(TaskReportDocument.class)) {
			res = new DocInfo();
			res.DocClass = TaskReportDocument.class;
			res.ActivityClass = TaskReportActivity.class;
			res.Descr = "Отчёт о выполнении";
			res.HeaderTable = meta.Tables.get("TaskReports");
			res.TableTable = meta.Tables.get("TaskReportPhotos");
			res.exportPrefix = "TaskReport";
			res.drawableId = R.drawable.doc_report;
		} else if (cls.equals(InventoryDocument.class)) {
			res = new DocInfo();
			res.DocClass = InventoryDocument.class;
			res.ActivityClass = InventoryActivity.class;
			res.Descr = "Наличие и цены";
			res.HeaderTable = meta.Tables.get("Inventories");
			res.TableTable = meta.Tables.get("InventoryTables");
			res.exportPrefix = "Inventory";
			res.drawableId = R.drawable.doc_inventory;
		}
		return res;
	}

	/**
	 * The array order is the order callers receive, not the branch order in fromClass. Each
	 * element makes a fresh fromClass call, and every listed class matches a branch, so no element
	 * is null.
	 */
	public static DocInfo[] getAll() {
		DocInfo[] docs = new DocInfo[] {
				fromClass(NewClientDocument.class),
				fromClass(SaleDocument.class),
				fromClass(OrderDocument.class),
				fromClass(PKODocument.class),
				fromClass(AnketaDocument.class),
				fromClass(BuyDocument.class),
				fromClass(TaskReportDocument.class),
				fromClass(InventoryDocument.class),
		};
		return docs;
	}
}
