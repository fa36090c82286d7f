/*
 * Stores a locally created client as a document and mirrors it into the Clients directory under
 * the temporary key "NC_" plus the document number. Load copies one NewClients row into the public
 * fields, and Save writes both the header row and the matching Clients row from those fields.
 * Serialize reads the stored row, not the fields, so Save must run before it to send current data.
 * Delete refuses while another document type's header references the temporary key. onDocumentSent
 * swaps that key for the server-assigned ID everywhere it is stored.
 */
package ru.quadato.documents;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import java.util.Date;

import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;

public class NewClientDocument extends DrariLixDocument {

	/**
	 * Only a header table is used; this document has no line table.
	 */
	public NewClientDocument() {
		HeaderTable = Globals.CurrentDatabase.getMetadata().Tables.get("NewClients");
		TableTable = null;
	}

	@Override
	public void Load(int id) {
		super.Load(id);
		// The getters below read by position, so their indices depend on this exact column order;
		// dates are stored as epoch milliseconds.
		String sql = "SELECT Date,Comment,Sent,\tDescr, OfficialName, INN,KPP,OKPO,Address,OfficialAddress, ContactPerson, Phone, EMail,\tIsBuyer, IsSeller, IsOrganization,\tForm,\tAccount, BIK, CorrAccount, BankName, BankTown,\n" +
			"\tRequisites,DateFirstSave,BackgroundSend,SentMessage\n" +
			"FROM " + HeaderTable.Name + "\n" +
			"WHERE ID=" + Integer.toString(id);
		Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(sql, null);
		// When no row has this ID, every field keeps its previous value and Number is not set.
		if (cursor.moveToFirst()) {
			Number = id;
			Date = new Date(cursor.getLong(0));
			Comment = cursor.getString(1);
			// Flags are stored as integers, and any positive value counts as true.
			Sent = cursor.getInt(2) > 0;
			Descr = cursor.getString(3);
			OfficialName = cursor.getString(4);
			INN = cursor.getString(5);
			KPP = cursor.getString(6);
			OKPO = cursor.getString(7);
			Address = cursor.getString(8);
			OfficialAddress = cursor.getString(9);
			ContactPerson = cursor.getString(10);
			Phone = cursor.getString(11);
			EMail = cursor.getString(12);
			IsBuyer = cursor.getInt(13) > 0;
			IsSeller = cursor.getInt(14) > 0;
			// Unknown codes fall back to IP through fromInt.
			OrganizationType = OrganizationTypeEnum.fromInt(cursor.getInt(15));
			ClientAnketaForm = cursor.getString(16);
			AccountNumber = cursor.getString(17);
			BIK = cursor.getString(18);
			CorrAccountNumber = cursor.getString(19);
			BankName = cursor.getString(20);
			BankTown = cursor.getString(21);
			Requisites = cursor.getString(22);
			// LastChangeTime is filled from the DateFirstSave column.
			LastChangeTime = new Date(cursor.getLong(23));
			backgroundSend = cursor.getInt(24) > 0;
			sentMessage = cursor.getString(25);
		}
		cursor.close();
	}

	@Override
	public void Save() throws MessageException {
		super.Save();
		// A sent document is never rewritten locally; only the base class save runs.
		if (Sent) {
			return;
		}
		// Descr must be non-null here; an empty name stops the save before anything is written.
		if (Descr.length() == 0) {
			throw new MessageException("Не указано название клиента");
		}
		// Сохранение заголовка
		ContentValues cv = new ContentValues();
		cv.put("ID", Number);
		// Links the header to its directory row, for example Number 42 gives "NC_42"; Delete and
		// onDocumentSent build the same key.
		cv.put("Client", "NC_" + Integer.toString(Number));
		cv.put("Date", Date.getTime());
		cv.put("DESCR", Descr);
		cv.put("OfficialName", OfficialName);
		cv.put("INN", INN);
		cv.put("KPP", KPP);
		cv.put("OKPO", OKPO);
		cv.put("IsOrganization", OrganizationType.value());
		cv.put("IsBuyer", IsBuyer);
		cv.put("IsSeller", IsSeller);
		cv.put("Address", Address);
		cv.put("OfficialAddress", OfficialAddress);
		cv.put("ContactPerson", ContactPerson);
		cv.put("Phone", Phone);
		cv.put("EMail", EMail);
		cv.put("Latitude", 0);
		cv.put("Longitude", 0);
		cv.put("Form", ClientAnketaForm);
		cv.put("Comment", Comment);
		cv.put("Sent", Sent);
		cv.put("Requisites", Requisites);
		cv.put("DateFirstSave", getLastChangeDate().getTime());
		cv.put("Account", AccountNumber);
		cv.put("BIK", BIK);
		cv.put("CorrAccount", CorrAccountNumber);
		cv.put("BankName", BankName);
		cv.put("BankTown", BankTown);
		cv.put("BackgroundSend", backgroundSend);
		// Each local save clears any status text left by an earlier send.
		cv.put("SentMessage", "");
		// replace inserts or overwrites the row with the same key; a failure is only logged and
		// the client row is still written.
		if (Globals.CurrentDatabase.Database.replace(HeaderTable.Name, null, cv) == -1) {
			Log.logError("Ошибка при сохранении документа");
		}
		
		// Сохранение клиента
		String paymentReq = String.format("р/с %s, в банке %s, БИК %s, к/с %s", 
				AccountNumber, BankName, BIK, CorrAccountNumber);
		// The directory row uses the same "NC_" key, so other documents can pick this client
		// before the server assigns a real ID.
		cv = new ContentValues();
		cv.put("ID", "NC_" + Integer.toString(Number));
		cv.put("Sort", 0);
		cv.put("DESCR", Descr);
		cv.put("PARENT", "");
		cv.put("IsGroup", 0);
		cv.put("Address", Address);
		cv.put("Debt", "");
		cv.put("PriceType", "");
		cv.put("Comment", Comment);
		cv.put("Gruzopoluch", OfficialName);
		cv.put("OfficialName", OfficialName);
		cv.put("PaymentReq", paymentReq);
		cv.put("OfficialAddress", OfficialAddress);
		cv.put("INN", INN);
		cv.put("KPP", KPP);
		cv.put("Color", 0);
		cv.put("Label", 0);
		cv.put("Discount", "");
		cv.put("Firm", "");
		cv.put("PriceTypeNotEditable", 1);
		cv.put("DiscountNotEditable", 1);
		cv.put("Phone", Phone);
		cv.put("OKPO", OKPO);
		cv.put("Form", ClientAnketaForm);
		cv.put("Latitude", 0);
		cv.put("Longitude", 0);
		cv.put("LongDescr", "");
		// Проверка количества полей
		Log.assertTrue(cv.size() == 
			Globals.CurrentDatabase.getMetadata().Tables.get("Clients").Fields.size(),
			"Заполнены не все поля клиента");
		if (Globals.CurrentDatabase.Database.replace("Clients", null, cv) == -1) {
			Log.logError("Ошибка при сохранении клиента");
		}
		
	}

	@Override
	public void Open(Activity context, int id) throws MessageException {
		super.Open(context, id);
		// Открытие интерфейса для работы с документом
		Intent intent = new Intent();
		// The activity receives the document ID and loads the data itself.
		intent.setClass(Globals.context, NewClientActivity.class);
		intent.setAction("Open");
		intent.putExtra("ID", id);
		context.startActivity(intent);
	}
	
	@Override
	public String Serialize() throws MessageException {
		super.Serialize();
		StringBuilder res = new StringBuilder();
		
		// Заголовок
		String sql = "SELECT Date,ID,Descr,OfficialName,INN,KPP,OKPO,IsOrganization,IsBuyer,IsSeller,\tAddress,OfficialAddress,ContactPerson,Phone,EMail,Form,Comment,DateFirstSave,\tAccount,BIK,CorrAccount,BankName,BankTown,Requisites\n" +
			"FROM " + HeaderTable.Name + "\n" +
			"WHERE ID='" + Integer.toString(Number) + "'";
		Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(sql, null);
		// With no matching row the result is an empty string.
		if (cursor.moveToNext()) {
			// Дата
			res.append(Formatter.DateTimeToServerString(new Date(cursor.getLong(0))));
			res.append("\t");
			// ID
			res.append(cursor.getInt(1));
			res.append("\t");
			// Наименование
			res.append(cursor.getString(2));
			res.append("\t");
			// ОфициальноеНаименование
			res.append(cursor.getString(3));
			res.append("\t");
			// ИНН
			res.append(cursor.getString(4));
			res.append("\t");
			// КПП
			res.append(cursor.getString(5));
			res.append("\t");
			// ОКПО
			res.append(cursor.getString(6));
			res.append("\t");
			// КонтрагентЯвляетсяОрганизацией
			res.append(cursor.getString(7));
			res.append("\t");
			// Покупатель
			res.append(cursor.getString(8));
			res.append("\t");
			// Продавец
			res.append(cursor.getString(9));
			res.append("\t");
			// АдресРегистрации
			res.append(cursor.getString(10));
			res.append("\t");
			// ОфициальныйАдрес
			res.append(cursor.getString(11));
			res.append("\t");
			// КонтактноеЛицо
			res.append(cursor.getString(12));
			res.append("\t");
			// Телефон
			res.append(cursor.getString(13));
			res.append("\t");
			// АдресЭлектроннойПочты
			res.append(cursor.getString(14));
			// Two fixed zero fields follow the e-mail and come before the form.
			res.append("\t0\t0\t");
			// Форма
			res.append(cursor.getString(15));
			res.append("\t");
			// Комментарий
			res.append(cursor.getString(16).replace("\r\n", "\u001E").replace('\n', '\u001E').replace('\t', '\u001F'));
			res.append("\t");
			// ДатаПервогоСохранения
			res.append(Formatter.DateTimeToServerString(new Date(cursor.getLong(17))));
			res.append("\t");
			// НомерСчета
			res.append(cursor.getString(18));
			res.append("\t");
			// БИК
			res.append(cursor.getString(19));
			res.append("\t");
			// НомерКорСчета
			res.append(cursor.getString(20));
			res.append("\t");
			// НаименованиеБанка
			res.append(cursor.getString(21));
			res.append("\t");
			// ГородБанка
			res.append(cursor.getString(22));
			res.append("\t");
			// Реквизиты
			String requisites = cursor.getString(23);
			// Here only CRLF pairs and tabs are mapped.
			requisites = requisites.replace("\r\n", "\u001E");
			requisites = requisites.replace('\t', '\u001F');
			res.append(requisites);
			
			// Each record ends with CRLF.
			res.append("\r\n");
		}
		cursor.close();
		return res.toString();
	}
	
	@Override
	public void Delete() throws MessageException {
		super.Delete();
		StringBuilder sql = new StringBuilder();
		// Builds one COUNT query per other document type whose header has a Client column, joined
		// by UNION ALL, so one cursor returns one count per type.
		for (DocInfo docInfo : DocInfo.getAll()) {
			if (docInfo.DocClass == this.getClass()) {
				continue;
			}
			if (docInfo.HeaderTable.Fields.containsKey("Client")) {
				if (sql.length() > 0) {
					sql.append("\nUNION ALL\n");
				}
				sql.append("SELECT COUNT(" + docInfo.HeaderTable.Name + ".Client)\n");
				sql.append("FROM " + docInfo.HeaderTable.Name + "\n");
				sql.append("WHERE " + docInfo.HeaderTable.Name + ".Client='NC_" + 
					Integer.toString(Number) + "'");
			}
		}
		// res stays 1 only while every count is zero; counts 0 and 3 give 1 AND 1, then 1 AND 0,
		// so 0.
		int res = 1;
		Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(sql.toString(), null);
		while (cursor.moveToNext()) {
			res &= (cursor.getInt(0) == 0) ? 1 : 0;
		}
		cursor.close();
		if (res == 0) {
			throw new MessageException("Нельзя удалять нового клиента, так как он используется в документах");
		}
		super.Delete();
		// Удалим клиента из справочника
		Globals.CurrentDatabase.Database.execSQL("DELETE FROM Clients WHERE ID='NC_" + Integer.toString(Number) + "'");
	}
	
	@Override
	public void onDocumentSent(String response) throws MessageException {
		// The response is tab-separated; the second field is the new client ID, and a third field,
		// when present, holds the status or error text.
		int messageColIndex = 2;
		String[] responseArray = response.split("\t");
		String message = "";
		if (responseArray.length > messageColIndex) {
			message = responseArray[messageColIndex];
		}
		Log.logUserAction("Документ " + this.getClass().toString() + " №" + Integer.toString(Number) + " выгружен. Статус: " + message);

		// The status is stored and background sending is cleared before the error check, so an
		// error text is kept even when the method throws.
		Globals.CurrentDatabase.Database.execSQL("UPDATE " + HeaderTable.Name + " SET " + 
				"SentMessage=?,BackgroundSend=0 WHERE ID=" + Integer.toString(Number), new Object[] { message });
		String[] responseArray1 = response.split("\t");
		// With an error the method throws before marking the document sent, so the temporary key
		// stays in use.
		if (responseArray1.length > 2) {
			// В сообщении указан текст ошибки
			throw new MessageException(responseArray1[2]);
		}
		
		String oldClientID = "NC_" + Integer.toString(Number);
		String newClientID = responseArray1[1];

		// Установить документу Отправлен = 1
		Globals.CurrentDatabase.Database.execSQL("UPDATE " + HeaderTable.Name + " SET " + 
				"Sent=1, BackgroundSend=0 WHERE ID=" + Integer.toString(Number));
		
		// Поменять в клиенте код и обновить все документы, которые ссылаются на этого клиента
		Globals.CurrentDatabase.Database.execSQL("UPDATE Clients SET ID=? WHERE ID=?", new Object[] { newClientID, oldClientID });
		for (DocInfo docInfo : DocInfo.getAll()) {
			if (docInfo.HeaderTable.Fields.containsKey("Client")) {
				Globals.CurrentDatabase.Database.execSQL("UPDATE " + docInfo.HeaderTable.Name + 
						" SET Client=? WHERE Client=?", new Object[] { newClientID, oldClientID });
			}
		}
		Globals.CurrentDatabase.Database.execSQL("UPDATE ClientsGPS SET ID=? WHERE ID=?", new Object[] { newClientID, oldClientID });
	}

	// Тип организации
	public enum OrganizationTypeEnum {
		IP(0), // Индивидуальный предприниматель
		OOO(1); // Организация
		
		private final int value;
		OrganizationTypeEnum(int value) { this.value = value; }
		public int value() { return value; }
		
		/**
		 * Any code other than 0 or 1 maps to IP, so Load never gets null.
		 */
		public static OrganizationTypeEnum fromInt(int value) {
			switch (value) {
			case 0: return IP;
			case 1: return OOO;
			// Если значение не из допустимого диапазона, то, по умолчанию, считаем,
			// что это - индивидуальный предприниматель
			default: return IP;
			}
		}

		@Override
		public String toString() {
			// Gives the display name; the empty default is unreachable because only codes 0 and 1
			// exist.
			switch (value) {
			case 0: return "Индивидуальный предприниматель";
			case 1: return "Организация";
			default: return "";
			}
		}
	}

	// Заголовок документа
	public String Descr;
	public String OfficialName;
	public String INN;
	public String KPP;
	public String OKPO;
	public boolean IsBuyer;
	public boolean IsSeller;
	public String Address;
	public String OfficialAddress;
	public String ContactPerson;
	public String Phone;
	public String EMail;
	public String AccountNumber;
	public String BIK;
	public String CorrAccountNumber;
	public String BankName;
	public String BankTown;
	/**
	 * New documents start as an organization and with an empty form.
	 */
	public OrganizationTypeEnum OrganizationType = OrganizationTypeEnum.OOO;
	public String ClientAnketaForm = "";

}
