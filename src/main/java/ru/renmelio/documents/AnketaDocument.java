/*
 * Holds a questionnaire document stored as a header row in the "Ankets" table and as category rows
 * in Properties. Load reads the header row and categories. Save requires a client, writes the
 * header row and rewrites the categories. Serialize turns the saved row and its categories into
 * two tab-separated lines for exchange, and onDocumentSent reads the reply and marks the row as
 * sent. Open starts AnketaActivity with the "Open" action for a given ID.
 */
package ru.renmelio.documents;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import ru.drarilix.common.Assert;
import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.renmelio.dbobjects.Client;
import ru.renmelio.dbobjects.Firm;

public class AnketaDocument extends DrariLixDocument {
	public Firm Firm_2 = null;
	public Client Client_2 = null;
	/**
	 * ID of a row in the Forms table; its Body is the questionnaire XML.
	 */
	public String ClientAnketaForm = ""; // вид анкеты
	/**
	 * Text produced by AnketaWidget.serialize and restored with AnketaWidget.load.
	 */
	public String FormAnswer = ""; // сериализованный ответ на форму (сами ответы).
	public HashMap<String, OrderRow> Table = new HashMap<String, OrderRow>();

	public AnketaDocument(){
		// Table metadata is looked up by name; HeaderTable.Name and HeaderTable.Id are used by
		// every query below.
		HeaderTable = Globals.CurrentDatabase.getMetadata().Tables.get("Ankets");
		TableTable  = Globals.CurrentDatabase.getMetadata().Tables.get("AnketaTables");
	}


	@Override
	public void Load(int ID) {
		super.Load(ID);

		String commandText = "SELECT Date,Firm,Client,Comment,Sent,Form,FormAnswer,Requisites,DateFirstSave"
				+ " FROM "
				+ HeaderTable.Name
				+ " WHERE ID=" + Integer.toString(ID);

		Cursor cur = Globals.CurrentDatabase.Database.rawQuery(commandText,	null);
		// With no matching row, every field, Number included, keeps its previous value.
		if (cur.moveToFirst()) {
			Number = ID;
			Date = new Date(cur.getLong(0));
			Firm_2 = Firm.Load(cur.getString(1));
			Client_2 = Client.Load(cur.getString(2));

			Comment = cur.getString(3);
			// Any positive stored value counts as sent.
			Sent = cur.getInt(4) > 0;
			ClientAnketaForm = cur.getString(5);
			FormAnswer = cur.getString(6);
			Requisites = cur.getString(7);
			// The DateFirstSave column feeds LastChangeTime, and Save writes getLastChangeDate
			// back into it.
			LastChangeTime = new Date(cur.getLong(8));
		}
		cur.close();

		// Заполняем категории
		commandText = "SELECT PropertyID FROM Properties WHERE TableID="
				+ Integer.toString(HeaderTable.Id) + " AND ObjectID='"
				+ Integer.toString(Number) + "'";
		cur = Globals.CurrentDatabase.Database.rawQuery(commandText, null);
		// Each PropertyID row is added to Categories.
		while (cur.moveToNext())
			Categories.add(cur.getString(0));
		cur.close();


	}

	//**************************************************************************
	// Запись
	//**************************************************************************
	
	@Override
	public void Save() throws MessageException {
		super.Save();
		
		// A null client or an empty client ID aborts the save; a null firm is stored as "".
		if (Client_2 == null || Client_2.Id.length() == 0)
			throw new MessageException("Не указан клиент");

		// Создаём запрос для вставки строк
		ContentValues cv = new ContentValues();

		// Вставляем шапку документа
		cv.put("ID", Number);
		cv.put("Date", Date.getTime());
		cv.put("Firm", Firm_2 == null ? "" : Firm_2.Id);
		cv.put("Client", Client_2 == null ? "" : Client_2.Id);
		cv.put("Sent", Sent);

		cv.put("Comment", Comment);
		cv.put("Form", ClientAnketaForm);
		cv.put("FormAnswer", FormAnswer);
		cv.put("Requisites", Requisites);
		cv.put("DateFirstSave", getLastChangeDate().getTime());

		// replace returns -1 on failure, which is only logged; the category rows below are still
		// rewritten.
		if (Globals.CurrentDatabase.Database.replace(HeaderTable.Name, null,
				cv) == -1)
			Assert.logError("Ошибка при сохранении документа");


		// Вставляем категории
		Globals.CurrentDatabase.Database.execSQL("DELETE FROM Properties WHERE ObjectID='"
				+ Integer.toString(Number) + "' AND TableID=" + Integer.toString(HeaderTable.Id));
		// Old category rows are deleted first, then one row per category is inserted with an empty
		// Value; ObjectID is written as text to match the quoted comparison used in the delete and
		// in Load.
		Iterator<String> iter = Categories.iterator();
		for (; iter.hasNext();) {
			cv = new ContentValues();
			cv.put("PropertyID", iter.next());
			cv.put("TableID", HeaderTable.Id);
			cv.put("ObjectID", Integer.toString(Number));
			cv.put("Value", "");
			Globals.CurrentDatabase.Database.insert("Properties", null, cv);
		}
	}

	public void Open(Activity Activity, int ID) {
		super.Open(Activity, ID);

		Intent intent = new Intent();
		intent.setClass(Globals.context, AnketaActivity.class);
		intent.setAction("Open");
		intent.putExtra("ID", ID);
		Activity.startActivity(intent);
	}

	
	//**************************************************************************
	// Обмен
	//**************************************************************************
	
	@Override
	public String Serialize() throws MessageException {
		super.Serialize();

		// Client_2 must be non-null here; a client ID with the "NC_" prefix blocks export of the
		// document.
		if (Client_2.Id.startsWith("NC_"))
			throw new MessageException(
					"Документ не может быть выгружен пока не выгружен клиент");

		
		StringBuilder str = new StringBuilder(); 

		String commandText = "SELECT Date,ID,Firm,Client,Comment,Form,FormAnswer,DateFirstSave,Requisites"
				+ "\nFROM " + HeaderTable.Name
				+ "\nWHERE ID='" + Integer.toString(Number) + "'";

		Cursor cur = Globals.CurrentDatabase.Database.rawQuery(commandText, null);
		// Output field order is date, ID, form, empty, client, empty, comment, answers, first-save
		// date, requisites, which differs from the SELECT column order.
		if (cur.moveToNext()) {
			// The line is tab separated with two fields left empty; the order is fixed by the
			// receiving side. Tabs and line breaks inside the comment, answers and requisites become
			// 0x1F and 0x1E so they cannot split fields or lines.
			str.append(Formatter.DateTimeToServerString(new Date(cur.getLong(0)))).append('\t')
					.append(cur.getInt(1)).append('\t')
					.append(cur.getString(5)).append('\t')
					.append('\t')
					.append(cur.getString(3)).append('\t')
					.append('\t')
					.append(cur.getString(4).replace('\t', '\u001f').replace("\r\n", "\u001e").replace('\n', '\u001e')).append('\t')
					.append(cur.getString(6).replace('\t', '\u001f').replace("\r\n", "\u001e")).append('\t')
					.append(Formatter.DateTimeToServerString(new Date(cur.getLong(7)))).append('\t')
					.append(cur.getString(8).replace("\r\n", "\u001e").replace('\t', '\u001f'))
							.append("\r\n");
		}
		cur.close();
		
		
		
		// Запишем категории
		boolean has = false;
		// The second line lists category IDs separated by tabs; the has flag keeps a tab off the
		// front, so categories A and B give "A\tB\r\n", and none gives just "\r\n".
		commandText = "SELECT PropertyID FROM Properties WHERE TableID="
				+ Integer.toString(HeaderTable.Id) + " AND ObjectID='"
				+ Integer.toString(Number) + "'";
		cur = Globals.CurrentDatabase.Database.rawQuery(commandText, null);
		while (cur.moveToNext()) {
			if (has)
				str.append('\t');
			has = true;
			str.append(cur.getString(0));
		}
		cur.close();
		
		str.append("\r\n");

		return str.toString();
	}

	public void onDocumentSent(String data) throws MessageException{
		super.onDocumentSent(data);
		
		String cellSeparator = "\t";

		// The reply is split on tabs; if a second field exists it is thrown as the error text,
		// e.g. "x\tno client" throws "no client" and leaves the row unsent.
		String[] Response = data.split(cellSeparator);

		if (Response.length > 1)
			throw new MessageException(Response[1]);

		// Only the stored row is marked sent, with Sent=1.
		String commandText = "UPDATE " + HeaderTable.Name + " SET Sent=1 WHERE ID=" + Integer.toString(Number);

		Globals.CurrentDatabase.Database.execSQL(commandText);
	}

}
