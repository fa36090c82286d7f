/*
 * Inventory document that records counts and prices of goods for a firm at a storage or client
 * under a price type. Rows sit in Table keyed by good ID, so each good appears at most once. New
 * fills defaults, Save writes the header, rows and category properties in one transaction, and
 * Load reads them back. Serialize renders the stored record, not the in-memory fields, as
 * tab-separated text, so Save must run first for edits to be included; onDocumentSent marks the
 * record sent when the reply carries no error. Each override calls its base-class method first.
 */
package ru.quadato.documents;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import java.util.Date;
import java.util.HashMap;

import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.quadato.dbobjects.Client;
import ru.quadato.dbobjects.Firm;
import ru.quadato.dbobjects.Good;
import ru.quadato.dbobjects.PriceType;
import ru.quadato.dbobjects.Storage;
import ru.quadato.dbobjects.Unit;

class InventoryDocument extends DrariLixDocument {
	public Firm Firm_2 = null;
	public Storage Storage_2 = null;
	public Client Client_2 = null;
	public PriceType PriceType_2 = null;
	/**
	 * Keyed by the good's Id; Load fills it the same way.
	 */
	public HashMap<String, InventoryRow> Table = new HashMap<>();
	public String AnketaForm = "";
	public String FormAnswer = "";

	/**
	 * Binds table metadata at construction, so Globals.CurrentDatabase must already be open.
	 */
	public InventoryDocument() {
		HeaderTable = Globals.CurrentDatabase.getMetadata().Tables.get("Inventories");
		TableTable = Globals.CurrentDatabase.getMetadata().Tables.get("InventoryTables");
	}

	/**
	 * A sent document is never editable; a printed one is locked only when the user setting says
	 * so.
	 */
	@Override
	public boolean Editable() {
		if (Sent)
			return false;
		if (UserSettings.INSTANCE.isPrintedDocsNotEditable(Globals.CurrentDatabase.Database) && Printed)
			return false;
		return true;
	}

	/**
	 * Firm_2 falls back to an empty Firm so Save can read Firm_2.Id. PriceType_2 keeps whatever
	 * getDefault returns; Save writes an empty ID for a null price type.
	 */
	@Override
	public void New() {
		super.New();
		Firm_2 = Firm.getDefault();
		if (Firm_2 == null)
			Firm_2 = new Firm();
		Storage_2 = new Storage();
		Client_2 = new Client();
		PriceType_2 = PriceType.getDefault();
	}

	@Override
	public void Save() throws MessageException {
		super.Save();
		// It throws only when both storage and client lack an ID. Example: Storage_2 null and
		// Client_2.Id "C1" passes.
		if (Storage_2 == null || Storage_2.Id.length() == 0) {
			if (Client_2 == null || Client_2.Id.length() == 0)
				throw new MessageException("Не указан ни склад ни клиент");
		}

		// At least one row must have a count, but rows without a count are still written below.
		boolean nonEmpty = false;
		for (InventoryRow r : Table.values()) {
			if(r.hasCount()) {
				nonEmpty = true;
			}
		}
		if (!nonEmpty)
			throw new MessageException("Нельзя сохранять пустой документ");

		// Every write below shares one transaction. If any step throws, setTransactionSuccessful
		// is skipped and endTransaction rolls back all of them; the error is rethrown as
		// MessageException.
		Globals.CurrentDatabase.Database.beginTransaction();
		try {
			ContentValues fieldValues = new ContentValues();
			// The document number is the key. SQLite REPLACE inserts a new header or overwrites
			// one that conflicts on a unique key.
			fieldValues.put("ID", Number);
			fieldValues.put("Date", Date.getTime());
			fieldValues.put("Firm", Firm_2.Id);
			fieldValues.put("Storage", Storage_2 == null ? "" : Storage_2.Id);
			fieldValues.put("Client", Client_2 == null ? "" : Client_2.Id);
			fieldValues.put("PriceType", PriceType_2 == null ? "" : PriceType_2.Id);
			fieldValues.put("Sent", Sent);
			fieldValues.put("Printed", Printed);
			fieldValues.put("Comment", Comment);
			fieldValues.put("Form", AnketaForm);
			fieldValues.put("FormAnswer", FormAnswer);
			fieldValues.put("Requisites", Requisites);
			// Load reads this column back into LastChangeTime.
			fieldValues.put("DateFirstSave", getLastChangeDate().getTime());
			fieldValues.put("BackgroundSend", backgroundSend);
			fieldValues.put("SentMessage", "");
			// A failed replace is only logged, and the row and property writes still run.
			if (Globals.CurrentDatabase.Database.replace(HeaderTable.Name, null, fieldValues) == -1)
				Log.logError("Ошибка при сохранении документа");
			// Rows are replaced wholesale: old ones are deleted and Table is reinserted, so rows
			// removed from the map disappear.
			Globals.CurrentDatabase.Database.execSQL("DELETE FROM " + TableTable.Name + " WHERE Doc=" +
					Integer.toString(Number));
			for (InventoryRow r : Table.values()) {
				ContentValues tableValues = new ContentValues();
				tableValues.put("Doc", Number);
				tableValues.put("Good", r.getGood().Id);
				tableValues.put("Count", r.getCount());
				tableValues.put("Unit", r.getUnit().Id);
				tableValues.put("Coef", r.getUnit().Coef);
				tableValues.put("Price", r.getPrice());
				tableValues.put("Form", "");
				tableValues.put("FormAnswer", "");
				Globals.CurrentDatabase.Database.insert(TableTable.Name, null, tableValues);
			}
			// Properties are keyed by ObjectID stored as text plus the table ID. Categories are
			// rewritten each save with empty values.
			Globals.CurrentDatabase.Database.execSQL("DELETE FROM Properties WHERE ObjectID='" +
					Integer.toString(Number) + "' AND TableID=" +
					Integer.toString(HeaderTable.Id));
			for (String s : Categories) {
				ContentValues propValues = new ContentValues();
				propValues.put("PropertyID", s);
				propValues.put("TableID", HeaderTable.Id);
				propValues.put("ObjectID", Integer.toString(Number));
				propValues.put("Value", "");
				Globals.CurrentDatabase.Database.insert("Properties", null, propValues);
			}
			Globals.CurrentDatabase.Database.setTransactionSuccessful();
		} catch (Exception e) {
			throw new MessageException(e);
		} finally {
			Globals.CurrentDatabase.Database.endTransaction();
		}
	}

	/**
	 * A sent document is always refused; a printed one is refused only with the setting on. Both
	 * checks run after the base Delete.
	 */
	@Override
	public void Delete() throws MessageException {
		super.Delete();
		if (Sent)
			throw new MessageException("Нельзя удалять выгруженный документ");
		if (Printed && UserSettings.INSTANCE.isPrintedDocsNotEditable(Globals.CurrentDatabase.Database))
			throw new MessageException("Нельзя удалять распечатанный документ");
		Globals.CurrentDatabase.Database.execSQL("DELETE FROM " + HeaderTable.Name +
				" WHERE ID=" + Integer.toString(Number));
		if (TableTable != null) {
			Globals.CurrentDatabase.Database.execSQL("DELETE FROM " + TableTable.Name +
					" WHERE Doc=" + Integer.toString(Number));
		}
	}

	/**
	 * A client ID starting with "NC_" blocks export. The output has three CRLF-terminated
	 * sections: one header line, one properties line, then one line per row followed by an empty
	 * line.
	 */
	@Override
	public String Serialize() throws MessageException {
		super.Serialize();
		if (Client_2 != null && Client_2.Id.startsWith("NC_"))
			throw new MessageException("Документ не может быть выгружен пока не выгружен клиент");
		StringBuilder result = new StringBuilder();
		String hQuery = "SELECT Date,ID,Firm,Storage,Client,PriceType,Comment,Form,FormAnswer,DateFirstSave,Requisites\n" +
				"FROM " + HeaderTable.Name + "\n" +
				"WHERE ID='" + Integer.toString(Number) + "'";
		Cursor c = Globals.CurrentDatabase.Database.rawQuery(hQuery, null);
		// If no header record exists, the header line is skipped but the other sections still
		// follow.
		if (c.moveToNext()) {
			// Field order: date, numeric ID, formatted number, firm, storage, client, price type,
			// comment, form, form answer, first-save date, requisites.
			result.append(Formatter.DateTimeToServerString(new Date(c.getLong(0))));
			result.append("\t");
			result.append(c.getInt(1));
			result.append("\t");
			result.append(formatDocNumber());
			result.append("\t");
			result.append(c.getString(2));
			result.append("\t");
			result.append(c.getString(3));
			result.append("\t");
			result.append(c.getString(4));
			result.append("\t");
			result.append(c.getString(5));
			result.append("\t");
			result.append(c.getString(6).replace("\r\n", "\u001E").replace('\n', '\u001E').replace('\t', '\u001F'));
			result.append("\t");
			result.append(c.getString(7));
			result.append("\t");
			// line breaks and tabs are replaced by separator characters so they don't break the tab-separated format
			result.append(c.getString(8).replace("\r\n", "\u001E").replace('\t', '\u001F'));
			result.append("\t");
			result.append(Formatter.DateTimeToServerString(new Date(c.getLong(9))));
			result.append("\t");
			result.append(c.getString(10).replace("\r\n", "\u001E").replace('\t', '\u001F'));
			result.append("\r\n");
		}
		c.close();

		String pQuery = "SELECT PropertyID FROM Properties WHERE TableID=" +
				Integer.toString(HeaderTable.Id) + " AND ObjectID='" +
				Integer.toString(Number) + "'";
		c = Globals.CurrentDatabase.Database.rawQuery(pQuery, null);
		// The flag keeps a tab only between IDs. With no properties the line is empty but still
		// ends with CRLF.
		boolean first = true;
		while (c.moveToNext()) {
			if (!first)
				result.append('\t');
			result.append(c.getString(0));
			first = false;
		}
		c.close();

		result.append("\r\n");

		// The inner join leaves out rows whose good is absent from Goods, and rows are ordered by
		// Goods.Sort. Form is qualified with the table name to keep the column reference
		// unambiguous in the join.
		String tQuery = "SELECT Good,Count,Unit,Coef,Price," + TableTable.Name + ".Form,FormAnswer  \r\n" +
				"FROM " + TableTable.Name + " INNER JOIN Goods  ON (Goods.ID=" + TableTable.Name + ".Good) \r\n" +
				"WHERE Doc='" + Integer.toString(Number) + "' \r\n" +
				"ORDER BY Goods.Sort";
		c = Globals.CurrentDatabase.Database.rawQuery(tQuery, null);
		while (c.moveToNext()) {
			result.append(c.getString(0));
			result.append("\t");
			// Count, coefficient and price are written as doubles, so a count of 5 appears as
			// "5.0".
			result.append(c.getDouble(1));
			result.append("\t");
			result.append(c.getString(2));
			result.append("\t");
			result.append(c.getDouble(3));
			result.append("\t");
			result.append(c.getDouble(4));
			result.append("\t");
			result.append(c.getString(5));
			result.append("\t");
			result.append(c.getString(6));
			result.append("\r\n");
		}
		c.close();
		result.append("\r\n");
		return result.toString();
	}

	/**
	 * If no header record matches, the header fields keep their previous values and Number is not
	 * set. The row and property queries still run.
	 */
	@Override
	public void Load(int ID) {
		super.Load(ID);
		String HeaderQuery = "SELECT Date,Firm,Storage,Client,PriceType,Comment,Sent," +
				"Printed,Form,FormAnswer,Requisites,DateFirstSave,BackgroundSend,SentMessage FROM " + HeaderTable.Name +
				" WHERE ID=" + Integer.toString(ID);
		Cursor c = Globals.CurrentDatabase.Database.rawQuery(HeaderQuery, null);

		if (c.moveToFirst()) {
			Number = ID;
			Date = new Date(c.getLong(0));
			Firm_2 = Firm.Load(c.getString(1));
			Storage_2 = Storage.Load(c.getString(2));
			Client_2 = Client.Load(c.getString(3));
			PriceType_2 = PriceType.Load(c.getString(4));
			Comment = c.getString(5);
			// Flags are stored as integers, and any positive value reads as true.
			Sent = c.getInt(6) > 0;
			Printed = c.getInt(7) > 0;
			AnketaForm = c.getString(8);
			FormAnswer = c.getString(9);
			Requisites = c.getString(10);
			LastChangeTime = new Date(c.getLong(11));
			backgroundSend = c.getInt(12) > 0;
			sentMessage = c.getString(13);
		}
		c.close();

		String TableQuery = "SELECT Good,Count,Unit,Price,Form,FormAnswer FROM " + TableTable.Name +
				" WHERE Doc=" + Integer.toString(ID);
		c = Globals.CurrentDatabase.Database.rawQuery(TableQuery, null);
		// Rows go into the existing map without clearing it, so a row for the same good replaces
		// the one already there.
		while (c.moveToNext()) {
			InventoryRow r = new InventoryRow();
			r.setGood(Good.Load(c.getString(0)));
			r.setCount(c.getDouble(1));
			// Units are looked up by good and unit ID, so setGood must run first to supply r.good.
			r.setUnit(Unit.Load(r.good.Id, c.getString(2)));
			r.setPrice(c.getDouble(3));
			Table.put(r.good.Id, r);
		}
		c.close();

		String PropQuery = "SELECT PropertyID FROM Properties WHERE TableID=" +
				Integer.toString(HeaderTable.Id) + " AND ObjectID='" +
				Integer.toString(Number) + "'";
		c = Globals.CurrentDatabase.Database.rawQuery(PropQuery, null);
		// IDs are appended to whatever Categories already holds.
		while (c.moveToNext())
			Categories.add(c.getString(0));
		c.close();
	}

	/**
	 * The reply is split on tabs. A reply with a second field throws that field as the error and
	 * leaves the record unsent; a reply with no tab marks it sent.
	 */
	@Override
	public void onDocumentSent(String result) throws MessageException {
		super.onDocumentSent(result);
		String[] res = result.split("\t");
		if (res.length > 1) {
			throw new MessageException(res[1]);
		}
		// Only the stored record changes here; the in-memory Sent field is not touched by this
		// method.
		String q = "UPDATE " + HeaderTable.Name + " SET Sent=1, BackgroundSend=0 WHERE ID=" +
				Integer.toString(Number);
		Globals.CurrentDatabase.Database.execSQL(q);
	}

	@Override
	void improveDoc(Activity sourceActivity, String ObjectID) throws MessageException {
		super.improveDoc(sourceActivity, ObjectID);
	}

	/**
	 * After the base Open, starts InventoryActivity with action "Open" and the document ID as the
	 * "ID" extra.
	 */
	@Override
	public void Open(Activity sourceActivity, int ID) throws MessageException {
		super.Open(sourceActivity, ID);
		Intent intent = new Intent();
		intent.setClass(Globals.context, InventoryActivity.class);
		intent.setAction("Open");
		intent.putExtra("ID", ID);
		sourceActivity.startActivity(intent);
	}
}
