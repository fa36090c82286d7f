/*
 * Represents a receipt invoice document: a header with firm, client, contract, price type,
 * discount and questionnaire fields, plus rows keyed by good. These are stored in the metadata
 * tables ReceiptInvoices and ReceiptInvoiceTables. New or Load fills the in-memory state, and Save
 * writes the header, rows and category links back in one transaction. When van selling is on, Save
 * and Delete keep the Acts column of Goods in step with the stored rows: they subtract the old
 * quantities before writing and add the new ones after. Serialize builds tab-separated text for
 * upload, and onDocumentSent marks the document sent when the server answer carries no error.
 */
package ru.quadato.documents;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.quadato.dbobjects.Client;
import ru.quadato.dbobjects.Contract;
import ru.quadato.dbobjects.Discount;
import ru.quadato.dbobjects.Firm;
import ru.quadato.dbobjects.Good;
import ru.quadato.dbobjects.PriceType;
import ru.quadato.dbobjects.Unit;

public class BuyDocument extends DrariLixDocument {
	/** Код клиентской анкеты */
	public String ClientAnketaForm = "";
	/** Результат сохранения клиентской анкеты */
	public String FormAnswer = "";
	/** Фирма */
	public Firm selectedFirm = null;
	/** Клиент */
	public Client selectedClient = null;
	/** Договор */
	public Contract selectedContract = null;
	/** Тип цены */
	public PriceType selectedPriceType = null;
	/**
	 * Read from and written to the Passable column as a 1/0 flag, and included in the upload text.
	 */
	public boolean Passable = true;
	/** Скидка */
	public Discount selectedDiscount;
	/** Список товаров */
	public HashMap<String, BuyRow> Table = new HashMap<String, BuyRow>();

	/**
	 * Binds the document to its header and row tables; the header table's Id also serves as
	 * TableID for category links in Properties.
	 */
	public BuyDocument() {
		super();
		HeaderTable = Globals.CurrentDatabase.getMetadata().Tables
				.get("ReceiptInvoices");

		TableTable = Globals.CurrentDatabase.getMetadata().Tables
				.get("ReceiptInvoiceTables");
	}

	@Override
	public boolean Editable() {
		// A sent document is never editable; a printed one is locked only when the
		// printed-docs-not-editable setting is on for the current database.
		if (Sent) {
			return false;
		}
		if (UserSettings.INSTANCE.isPrintedDocsNotEditable(Globals.CurrentDatabase.Database) && Printed) {
			return false;
		}
		return true;
	}

	@Override
	public void New() {
		super.New();
		// Starts with the default firm and an empty client and contract; the contract is tied to
		// the firm only when a default firm exists.
		selectedFirm = Firm.getDefault();
		selectedClient = new Client();
		selectedContract = new Contract();

		if (selectedFirm != null) {
			selectedContract.FirmId = selectedFirm.Id;
		}
		selectedPriceType = PriceType.getDefault();
	}

	@Override
	public void Open(Activity activity, int Number) throws MessageException {
		super.Open(activity, Number);
		// After the base class has done its own opening, launches the editing screen with the
		// document number passed as the ID extra.
		Intent intent = new Intent();
		intent.setClass(Globals.context, BuyActivity.class);
		intent.setAction("Open");
		intent.putExtra("DocType", "Sale");
		intent.putExtra("ID", Number);
		activity.startActivity(intent);
	}

	@Override
	public void Load(int Number) {
		super.Load(Number);
		// The column order in this query fixes the cursor indexes read below: 0 is Date, 2 Client,
		// 3 Contract and so on. Sum at index 4 is not read back; Save recomputes it from the rows.
		String AQuery = "SELECT Date,Firm,Client,Contract,Sum,Comment,"
				+ "Sent,Printed,PriceType,Passable,Discount,Form,FormAnswer,"
				+ "Requisites,DateFirstSave,BackgroundSend,SentMessage FROM "
				+ HeaderTable.Name + " WHERE ID=" + Integer.toString(Number);
		Cursor AHeaderSet = Globals.CurrentDatabase.Database.rawQuery(AQuery,
				null);
		// If no header row has this ID, the header fields keep their previous values, but rows and
		// categories are still queried.
		if (AHeaderSet.moveToFirst()) {
			this.Number = Number;
			// Dates are stored as epoch milliseconds.
			Date = new Date(AHeaderSet.getLong(0));
			selectedFirm = Firm.Load(AHeaderSet.getString(1));
			selectedClient = Client.Load(AHeaderSet.getString(2));
			// The contract is looked up by the client id and the contract id together.
			selectedContract = Contract.Load(AHeaderSet.getString(2),
					AHeaderSet.getString(3));
			Comment = AHeaderSet.getString(5);
			Sent = AHeaderSet.getInt(6) > 0;
			Printed = AHeaderSet.getInt(7) > 0;
			selectedPriceType = PriceType.Load(AHeaderSet.getString(8));
			Passable = AHeaderSet.getInt(9) > 0;
			selectedDiscount = Discount.Load(AHeaderSet.getString(10));
			ClientAnketaForm = AHeaderSet.getString(11);
			FormAnswer = AHeaderSet.getString(12);
			Requisites = AHeaderSet.getString(13);
			LastChangeTime = new Date(AHeaderSet.getLong(14));
			backgroundSend = AHeaderSet.getInt(15) > 0;
			sentMessage = AHeaderSet.getString(16);
		}
		AHeaderSet.close();
		String ATableQuery = "SELECT Good,Count,Unit,BasePrice,Sum,Form,FormAnswer,Bonus FROM "
				+ TableTable.Name + " WHERE Doc=" + Integer.toString(Number);
		Cursor ATableCursor = Globals.CurrentDatabase.Database.rawQuery(
				ATableQuery, null);
		while (ATableCursor.moveToNext()) {
			BuyRow ARow = new BuyRow();
			ARow.setGood(Good.Load(ATableCursor.getString(0)));
			ARow.setCount(ATableCursor.getDouble(1));
			// The unit is resolved against the good set just above, so the good must be loaded
			// first.
			ARow.setUnit(Unit.Load(ARow.good.Id, ATableCursor.getString(2)));
			ARow.setPrice(ATableCursor.getDouble(3));
			ARow.setBonus(ATableCursor.getDouble(7));
			Table.put(ARow.good.Id, ARow);
		}
		ATableCursor.close();
		// Категории
		String CatQuery = "SELECT PropertyID FROM Properties WHERE TableID="
				+ Integer.toString(HeaderTable.Id) + " AND ObjectID='"
				+ Integer.toString(this.Number) + "'";
		// Category links are Properties rows whose TableID is the header table's Id and whose
		// ObjectID is the document number as text.
		Cursor CatSet = Globals.CurrentDatabase.Database.rawQuery(CatQuery,
				null);
		while (CatSet.moveToNext()) {
			Categories.add(CatSet.getString(0));
		}
		CatSet.close();
	}

	@Override
	public void Save() throws MessageException {
		super.Save();
		// A client with an empty Id counts as missing.
		if ((selectedClient == null) || (selectedClient.Id.length() == 0)) {
			throw new MessageException("Не указан клиент");
		}
		// считаем сумму
		double fSum = 0, fDiscountSum = 0;
		boolean isNotEmpty = false;
		double fDiscount = 0;
		if (selectedDiscount != null) {
			fDiscount = selectedDiscount.getDiscount();
		}
		Iterator<BuyRow> i = Table.values().iterator();
		while (i.hasNext()) {
			BuyRow aRow = i.next();
			// Each row's amount is rounded to cents, the discount percent is taken off, and the
			// result is rounded again before summing. For example, price 12.5, count 3 and a 10%
			// discount give 37.5 minus 3.75, so 33.75 is added.
			fDiscountSum = Math.round(aRow.getPrice() * aRow.getCount() * 100) / 100.;
			fSum += Math.round((fDiscountSum - fDiscountSum * fDiscount / 100) * 100) / 100.;

			// If every row has zero count and zero bonus, the document is rejected as empty.
			if (aRow.getCount() > 0 || aRow.getBonus() > 0) {
				isNotEmpty = true;
			}
		}
		if (!isNotEmpty) {
			throw new MessageException("Нельзя сохранять пустой документ");
		}
		// The header, rows, categories and stock updates are written in one transaction. Any
		// exception is wrapped in a MessageException, and because setTransactionSuccessful is then
		// skipped, endTransaction rolls the changes back.
		Globals.CurrentDatabase.Database.beginTransaction();
		try {
			if (UserSettings.INSTANCE.isVanSelling(Globals.CurrentDatabase.Database)) {
				// освобождаем остатки
				Cursor balances = Globals.CurrentDatabase.Database
						.rawQuery(
								"SELECT Good,Count+Bonus,Coef FROM "
										+ TableTable.Name + " WHERE Doc="
										+ Integer.toString(Number), null);
				// Takes back what the previously stored rows reserved, (Count+Bonus)*Coef per
				// good: count 2, bonus 1 and coefficient 12 lower Acts by 36. This must run before
				// the rows are deleted and rewritten.
				while (balances.moveToNext()) {
					Globals.CurrentDatabase.Database.execSQL("UPDATE Goods SET Acts=Acts-? WHERE ID=?",
							new Object[] { balances.getDouble(1) * balances.getDouble(2),
									balances.getString(0) });
				}
				balances.close();
			}
			ContentValues values = new ContentValues();
			values.put("ID", Number);
			values.put("Date", Date.getTime());
			values.put("Firm", selectedFirm == null ? "" : selectedFirm.Id);
			values.put("Client", selectedClient == null ? ""
					: selectedClient.Id);
			values.put("Contract", selectedContract == null ? ""
					: selectedContract.Id);
			values.put("PriceType", selectedPriceType == null ? ""
					: selectedPriceType.Id);
			values.put("Sum", fSum);
			values.put("Sent", Sent);
			values.put("Printed", Printed);
			values.put("Comment", Comment);
			values.put("Passable", Passable);
			values.put("Discount", selectedDiscount == null ? ""
					: selectedDiscount.Id);
			values.put("Form", ClientAnketaForm);
			values.put("FormAnswer", FormAnswer);
			values.put("Requisites", Requisites);
			values.put("DateFirstSave", getLastChangeDate().getTime());
			values.put("BackgroundSend", backgroundSend);
			values.put("SentMessage", "");

			// replace inserts the header or overwrites the one with the same ID; a failure is only
			// logged, and the rows are still written.
			boolean InsertResult = Globals.CurrentDatabase.Database.replace(
					HeaderTable.Name, null, values) != -1;
			if (!InsertResult) {
				Log.logError("Ошибка при сохранении документа");
			}
			// Rows are rewritten from scratch, so rows removed from Table disappear from the
			// database.
			Globals.CurrentDatabase.Database
					.execSQL("DELETE FROM " + TableTable.Name + " WHERE Doc="
							+ Integer.toString(Number));

			i = Table.values().iterator();
			while (i.hasNext()) {
				BuyRow aRow = i.next();
				values = new ContentValues();
				values.put("Doc", Number);
				values.put("Good", aRow.getGood().Id);
				values.put("Count", aRow.getCount());
				values.put("Unit", aRow.getUnit().Id);
				// Coef is stored with each row so the stock updates can convert counts without
				// reloading units.
				values.put("Coef", aRow.getUnit().Coef);
				values.put("BasePrice", aRow.getPrice());
				// The row sum is stored as price times count, with no rounding or discount.
				values.put("Sum", aRow.getPrice() * aRow.getCount());
				values.put("Form", "");
				values.put("FormAnswer", "");
				values.put("Bonus", aRow.getBonus());
				Globals.CurrentDatabase.Database.insert(TableTable.Name, null, values);
			}
			// Категории

			Globals.CurrentDatabase.Database
					.execSQL("DELETE FROM Properties WHERE ObjectID='" + Integer.toString(Number) + "' AND TableID="
									+ Integer.toString(HeaderTable.Id));
			// Old category links were deleted just above; one Properties row with an empty Value
			// is then inserted per selected category.
			Iterator<String> ic = Categories.iterator();
			while (ic.hasNext()) {
				String id = ic.next();
				values = new ContentValues();
				values.put("PropertyID", id);
				values.put("TableID", HeaderTable.Id);
				values.put("ObjectID", Integer.toString(Number));
				values.put("Value", "");
				Globals.CurrentDatabase.Database.insert(
						"Properties", null, values);
			}

			if (UserSettings.INSTANCE.isVanSelling(Globals.CurrentDatabase.Database)) {
				// списываем остатки
				Cursor balances = Globals.CurrentDatabase.Database
						.rawQuery(
								"SELECT Good,Count+Bonus,Coef FROM "
										+ TableTable.Name + " WHERE Doc="
										+ Integer.toString(Number), null);
				// Reserves the quantities of the rows just written, mirroring the release done at
				// the start of the transaction.
				while (balances.moveToNext()) {
					Globals.CurrentDatabase.Database
							.execSQL("UPDATE Goods SET Acts=Acts+? WHERE ID=?",
									new Object[] { balances.getDouble(1)
											* balances.getDouble(2),
											balances.getString(0) });
				}
				balances.close();
			}
			Globals.CurrentDatabase.Database.setTransactionSuccessful();
		} catch (Exception e) {
			throw new MessageException(e);
		} finally {
			Globals.CurrentDatabase.Database.endTransaction();
		}
	}

	@Override
	public String Serialize() throws MessageException {
		super.Serialize();
		// проверка, что клиент выгружен
		if (selectedClient.Id.startsWith("NC_")) {
			throw new MessageException(
					"Документ не может быть выгружен пока не выгружен клиент");
		}
		StringBuilder Serialized = new StringBuilder();
		Cursor HeaderCursor = Globals.CurrentDatabase.Database.rawQuery("SELECT Date,ID,Firm,"
				+ "Client,Contract,PriceType,Comment,Passable,DateFirstSave,"
				+ "Discount,Form,FormAnswer,Requisites\nFROM "
				+ HeaderTable.Name + "\nWHERE ID='"
				+ Integer.toString(Number) + "'", null);
		// Header line: tab-separated fields in the query's column order, with the formatted
		// document number inserted after ID, ended by CRLF.
		if (HeaderCursor.moveToNext()) {
			Serialized.append(Formatter.DateTimeToServerString(new Date(
					HeaderCursor.getLong(0))));
			Serialized.append('\t');
			Serialized.append(HeaderCursor.getInt(1));
			Serialized.append('\t');
			Serialized.append(formatDocNumber());
			Serialized.append('\t');
			Serialized.append(HeaderCursor.getString(2));
			Serialized.append('\t');
			Serialized.append(HeaderCursor.getString(3));
			Serialized.append('\t');
			Serialized.append(HeaderCursor.getString(4));
			Serialized.append('\t');
			Serialized.append(HeaderCursor.getString(5));
			Serialized.append('\t');
			// Line breaks in the comment become U+001E and tabs become U+001F, so the value cannot
			// break the tab and line structure.
			Serialized.append(HeaderCursor.getString(6).replace("\r\n", "\u001E").replace('\n', '\u001E').replace('\t', '\u001F'));
			Serialized.append('\t');
			Serialized.append(HeaderCursor.getInt(7));
			Serialized.append('\t');
			Serialized.append(Formatter.DateTimeToServerString(new Date(
					HeaderCursor.getLong(8))));
			Serialized.append('\t');
			Serialized.append(HeaderCursor.getString(9));
			Serialized.append('\t');
			Serialized.append(HeaderCursor.getString(10));
			Serialized.append('\t');
			// The questionnaire fields replace only CRLF pairs and tabs; a lone LF is kept.
			Serialized.append(HeaderCursor.getString(11).replace("\r\n", "\u001e")
					.replace('\t', '\u001f'));
			Serialized.append('\t');
			Serialized.append(HeaderCursor.getString(12).replace("\r\n", "\u001e")
					.replace('\t', '\u001f'));
			Serialized.append("\r\n");
		}
		HeaderCursor.close();
		// Категории документа
		String CatQuery = "SELECT PropertyID FROM Properties WHERE TableID="
				+ Integer.toString(HeaderTable.Id) + " AND ObjectID='"
				+ Integer.toString(this.Number) + "'";
		Cursor CatSet = Globals.CurrentDatabase.Database.rawQuery(CatQuery,
				null);
		boolean IsFirst = true;
		// Second line: category ids separated by tabs, empty when there are none.
		while (CatSet.moveToNext()) {
			if (!IsFirst)
				Serialized.append('\t');
			Serialized.append(CatSet.getString(0));
			IsFirst = false;
		}
		CatSet.close();
		Serialized.append("\r\n");
		String TableQuery = "SELECT Good,Count,Unit,Coef,BasePrice,Sum,"
				+ TableTable.Name
				+ ".Form,FormAnswer,Bonus  "
				+ "\r\nFROM "
				+ TableTable.Name
				+ " INNER JOIN Goods  ON (Goods.ID="
				+ TableTable.Name
				+ ".Good) "
				+ "\r\nWHERE Doc='"
				+ Integer.toString(this.Number) + "' ";
		// Rows follow the goods' Sort order. Each line carries the good, count, unit, coefficient,
		// base price and sum, and a blank line ends the text.
		TableQuery += "\r\nORDER BY Goods.Sort";
		Cursor TableSet = Globals.CurrentDatabase.Database.rawQuery(TableQuery,
				null);

		while (TableSet.moveToNext()) {
			Serialized.append(TableSet.getString(0));
			Serialized.append('\t');
			Serialized.append(TableSet.getDouble(1));
			Serialized.append('\t');
			Serialized.append(TableSet.getString(2));
			Serialized.append('\t');
			Serialized.append(TableSet.getDouble(3));
			Serialized.append('\t');
			Serialized.append(TableSet.getDouble(4));
			Serialized.append('\t');
			Serialized.append(TableSet.getDouble(5));
			Serialized.append("\r\n");
		}
		TableSet.close();
		Serialized.append("\r\n");

		return Serialized.toString();
	}

	@Override
	public void onDocumentSent(String ServerAnswer) throws MessageException {
		super.onDocumentSent(ServerAnswer);
		// An answer with more than one tab-separated field carries an error in its second field;
		// that error is thrown and the document stays unsent.
		String[] Questions = ServerAnswer.split("\t");
		if (Questions.length > 1) {
			throw new MessageException(Questions[1]);
		}
		String SQL = "UPDATE " + HeaderTable.Name
				+ " SET Sent=1, BackgroundSend=0 WHERE ID="
				+ Integer.toString(Number);
		// Marks the header sent and clears BackgroundSend directly in the database.
		Globals.CurrentDatabase.Database.execSQL(SQL);
	}

	@Override
	public void Delete() throws MessageException {
		// Sent documents can never be deleted; printed ones cannot be deleted while the
		// printed-docs-not-editable setting is on.
		if (Sent) {
			throw new MessageException(
					"Нельзя удалять выгруженный документ");
		}
		if (Printed && UserSettings.INSTANCE.isPrintedDocsNotEditable(Globals.CurrentDatabase.Database)) {
			throw new MessageException(
					"Нельзя удалять распечатанный документ");
		}
		// Releases the stock reserved by the stored rows before the base class deletes the
		// document.
		if (UserSettings.INSTANCE.isVanSelling(Globals.CurrentDatabase.Database)
				&& this instanceof BuyDocument) {
			// освобождаем остатки
			Cursor balances = Globals.CurrentDatabase.Database
					.rawQuery(
							"SELECT Good,Count+Bonus,Coef FROM "
									+ TableTable.Name + " WHERE Doc="
									+ Integer.toString(Number), null);
			while (balances.moveToNext()) {
				Globals.CurrentDatabase.Database.execSQL("UPDATE Goods SET Acts=Acts-? WHERE ID=?",
						new Object[] { balances.getDouble(1) * balances.getDouble(2),
								balances.getString(0) });
			}
			balances.close();
		}
		super.Delete();
	}
}
