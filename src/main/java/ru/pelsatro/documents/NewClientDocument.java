/*
 * Keeps a request for a client made on the device in one NewClients row and mirrors it into
 * Clients so other documents can pick it. The static Load calls New before the instance Load. Save
 * then writes both rows through doSave. Serialize reads the saved row back from the database, so
 * edits count only once saved. The key "NC_" + number links the two rows; Delete, onDocumentSent
 * and doSave all derive it from the current number, so that number must not change between saving
 * and sending. onDocumentSent finally swaps the key for the server's client code.
 */
package ru.pelsatro.documents;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.UUID;

import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.database.Metadata;
import ru.drarilix.multiversion.documents.BackgroundSend;
import ru.drarilix.multiversion.documents.DocInfo;
import ru.drarilix.multiversion.documents.DrariLixContext;
import ru.drarilix.multiversion.documents.DrariLixDocument;
import ru.drarilix.resources.R;

/**
 * Request for a client created on the device: one row of NewClients, no table part. Saving also
 * writes the client into Clients under the key "NC_" + number, so other documents can choose it
 * before it is sent; the server's answer gives the real client code, which then replaces the key
 * everywhere.
 * <p>
 * Subclasses change the screen ({@link #doOpen}), the text sent ({@link #doSerialize}) and the
 * rows written ({@link #doSave}).
 */
public class NewClientDocument extends DrariLixDocument {

    /**
     * InventoryDocument refuses to serialize while its client id still starts with this prefix.
     */
    private static final String CLIENT_PREFIX = "NC_";

    // Тип организации
    public enum OrganizationTypeEnum {
        /**
         * The int value is what the IsOrganization column stores.
         */
        IP(0), // Индивидуальный предприниматель
        OOO(1); // Организация

        private final int value;

        OrganizationTypeEnum(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /** Unknown stored values count as IP. */
        public static OrganizationTypeEnum fromInt(int value) {
            // A stored 1 gives OOO; 0, 2 or -1 all give IP.
            return value == 1 ? OOO : IP;
        }

        @Override
        public String toString() {
            // These texts are what the organization type combo box shows.
            return value == 1 ? "Организация" : "Индивидуальный предприниматель";
        }
    }

    // Заголовок документа (поля привязываются к виджетам по имени)
    public String Descr = "";
    public String OfficialName = "";
    public String INN = "";
    public String KPP = "";
    public String OKPO = "";
    /**
     * A new request starts as a buyer, not a seller, of type OOO.
     */
    public boolean IsBuyer = true;
    public boolean IsSeller = false;
    public OrganizationTypeEnum OrganizationType = OrganizationTypeEnum.OOO;
    public String Address = "";
    public String OfficialAddress = "";
    public String ContactPerson = "";
    public String Phone = "";
    public String EMail = "";
    public String ClientAnketaForm = "";
    // Банковские реквизиты
    public String AccountNumber = "";
    public String BIK = "";
    public String CorrAccountNumber = "";
    public String BankName = "";
    public String BankTown = "";

    public NewClientDocument(DrariLixContext drariLixContext) {
        // The header starts with today's date, number 0 and empty texts; New or Load set the real
        // values.
        super(drariLixContext, new Date(), 0, "", "", "", false, BackgroundSend.None, false, "",
                new Date(), new HashSet<>(), "", "", "", "", 0, null, null, null);
    }

    @Override
    public Metadata.Table getHeaderTable() {
        return Globals.CurrentDatabase.getMetadata().Tables.get("NewClients");
    }

    @Override
    public Metadata.Table getTableTable() {
        // The document has no row table; all its data lives in the header row.
        return null;
    }

    @Override
    public DocInfo getDocInfo() {
        // A new DocInfo is built on each call.
        return new DocInfoFactory().fromClass(getDrarilixContext().getDbParams(), NewClientDocument.class);
    }

    public static NewClientDocument New(DrariLixContext drariLixContext) {
        NewClientDocument doc = new NewClientDocument(drariLixContext);
        doc.New();
        return doc;
    }

    /** New runs first, so fields keep their defaults when no row has this number. */
    public static NewClientDocument Load(DrariLixContext drariLixContext, int number) {
        NewClientDocument doc = new NewClientDocument(drariLixContext);
        doc.New();
        doc.Load(number);
        return doc;
    }

    @Override
    protected void Load(int id) {
        // Columns are read by their position in the SELECT, so a column added there shifts every
        // later index. Null texts become "" and integers above 0 become true.
        super.Load(id);
        Cursor q = getDrarilixContext().getDb().rawQuery(
                "SELECT Date,Comment,Sent,Descr,OfficialName,INN,KPP,OKPO,Address,OfficialAddress," +
                        "ContactPerson,Phone,EMail,IsBuyer,IsSeller,IsOrganization,Form," +
                        "Account,BIK,CorrAccount,BankName,BankTown,Requisites,CreateDate,BackgroundSend,SentMessage," +
                        "WorkTime,CreateDateTime,CreateLatitude,CreateLongitude,NumberSecond,UniqueId" +
                        " FROM " + getHeaderTable().Name + " WHERE ID=?",
                new String[]{Integer.toString(id)});
        try {
            if (q.moveToFirst()) {
                setDate(new Date(q.getLong(0)));
                setComment(nonNull(q.getString(1)));
                setSent(q.getInt(2) > 0);
                Descr = nonNull(q.getString(3));
                OfficialName = nonNull(q.getString(4));
                INN = nonNull(q.getString(5));
                KPP = nonNull(q.getString(6));
                OKPO = nonNull(q.getString(7));
                Address = nonNull(q.getString(8));
                OfficialAddress = nonNull(q.getString(9));
                ContactPerson = nonNull(q.getString(10));
                Phone = nonNull(q.getString(11));
                EMail = nonNull(q.getString(12));
                IsBuyer = q.getInt(13) > 0;
                IsSeller = q.getInt(14) > 0;
                OrganizationType = OrganizationTypeEnum.fromInt(q.getInt(15));
                ClientAnketaForm = nonNull(q.getString(16));
                AccountNumber = nonNull(q.getString(17));
                BIK = nonNull(q.getString(18));
                CorrAccountNumber = nonNull(q.getString(19));
                BankName = nonNull(q.getString(20));
                BankTown = nonNull(q.getString(21));
                setRequisites(nonNull(q.getString(22)));
                setCreateDate(new Date(q.getLong(23)));
                setBackgroundSend(BackgroundSend.Companion.fromInt(q.getInt(24)));
                setSentMessage(nonNull(q.getString(25)));
                setWorkTimeCounter(q.getInt(26));
                setBaseValues(q.getLong(27), q.getDouble(28), q.getDouble(29));
                setNumberSecondValue(q.getString(30));
                String uniqueId = q.getString(31);
                // A malformed text makes UUID.fromString throw IllegalArgumentException; an empty
                // or null one keeps the current id.
                if (uniqueId != null && !uniqueId.isEmpty()) setUniqueId(UUID.fromString(uniqueId));
            }
        } finally {
            q.close();
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /** A sent request is not written again; the client's name is required. */
    @Override
    public void Save(boolean backup) throws MessageException {
        super.Save(backup);
        // A sent request is never written again, not even as a backup.
        if (getSent()) return;
        // A backup skips the name check so a half-filled request can still be kept.
        if (!backup && TextUtils.isEmpty(Descr))
            throw new MessageException("Не указано название клиента");
        doSave();
    }

    /** Writes the header row and the client row "NC_" + number. */
    protected void doSave() throws MessageException {
        SQLiteDatabase db = getDrarilixContext().getDb();
        // Number 17 gives the key "NC_17".
        String clientId = CLIENT_PREFIX + getNumber();
        ContentValues headerCV = new ContentValues();
        headerCV.put("ID", getNumber());
        headerCV.put("Client", clientId);
        headerCV.put("Date", getDate().getTime());
        headerCV.put("DESCR", Descr);
        headerCV.put("OfficialName", OfficialName);
        headerCV.put("INN", INN);
        headerCV.put("KPP", KPP);
        headerCV.put("OKPO", OKPO);
        headerCV.put("IsOrganization", OrganizationType.value());
        // ContentValues binds booleans as 1 or 0, which Load reads back with getInt(...) > 0.
        headerCV.put("IsBuyer", IsBuyer);
        headerCV.put("IsSeller", IsSeller);
        headerCV.put("Address", Address);
        headerCV.put("OfficialAddress", OfficialAddress);
        headerCV.put("ContactPerson", ContactPerson);
        headerCV.put("Phone", Phone);
        headerCV.put("EMail", EMail);
        headerCV.put("Latitude", 0);
        headerCV.put("Longitude", 0);
        headerCV.put("Form", ClientAnketaForm);
        headerCV.put("Comment", getComment());
        headerCV.put("Sent", getSent());
        headerCV.put("Requisites", getRequisites());
        headerCV.put("CreateDate", getCreateDate().getTime());
        headerCV.put("WorkTime", getWorkTimeCounter());
        headerCV.put("Account", AccountNumber);
        headerCV.put("BIK", BIK);
        headerCV.put("CorrAccount", CorrAccountNumber);
        headerCV.put("BankName", BankName);
        headerCV.put("BankTown", BankTown);
        headerCV.put("BackgroundSend", getBackgroundSend().toInt());
        headerCV.put("SentMessage", "");
        headerCV.put("NumberSecond", getNumberSecondValue());
        headerCV.put("UniqueId", getUniqueId().toString());
        // putAll runs last, so a base value with the same key overrides one put above.
        headerCV.putAll(getBaseValues(false));
        // replace inserts or overwrites the row with the same ID, and returns -1 on failure.
        if (db.replace(getHeaderTable().Name, null, headerCV) == -1) {
            Log.logError(Globals.context.getString(R.string.msgErrorSavingDocument));
            throw new MessageException(Globals.context, R.string.msgErrorSavingDocument);
        }

        // The client row copies the request's fields, so re-saving keeps it up to date under the
        // same key.
        ContentValues cv = new ContentValues();
        cv.put("ID", clientId);
        cv.put("Sort", 0);
        cv.put("DESCR", Descr);
        cv.put("PARENT", "");
        cv.put("IsGroup", 0);
        cv.put("Address", Address);
        cv.put("Debt", "");
        cv.put("PriceType", getDrarilixContext().getDbParams().getDefaultPriceType());
        cv.put("Comment", getComment());
        cv.put("Gruzopoluch", OfficialName);
        cv.put("OfficialName", OfficialName);
        // With account A, bank B, BIK C and correspondent account D this gives "р/с A, в банке B,
        // БИК C, к/с D".
        cv.put("PaymentReq", String.format("р/с %s, в банке %s, БИК %s, к/с %s",
                AccountNumber, BankName, BIK, CorrAccountNumber));
        cv.put("OfficialAddress", OfficialAddress);
        cv.put("INN", INN);
        cv.put("KPP", KPP);
        cv.put("Color", 0);
        cv.put("Label", 0);
        cv.put("Discount", "");
        cv.put("Firm", "");
        cv.put("PriceTypeNotEditable", 0);
        cv.put("DiscountNotEditable", 0);
        cv.put("Phone", Phone);
        cv.put("Email", EMail);
        cv.put("OKPO", OKPO);
        cv.put("Form", ClientAnketaForm);
        cv.put("Latitude", 0);
        cv.put("Longitude", 0);
        cv.put("LongDescr", "");
        // The name "Shop" and the address "Main St" give "shop main st".
        cv.put("Extra", Descr.toLowerCase() + " " + Address.toLowerCase());
        cv.put("Picture", "");
        cv.put("GruzAddress", "");
        cv.put("GruzOfficialAddress", "");
        cv.put("GruzPaymentReq", "");
        cv.put("IsEndCustomer", "");
        // A failed client row is only logged; the header row is already written.
        if (db.replace("Clients", null, cv) == -1)
            Log.logError(Globals.context.getString(R.string.msgErrorSavingDocument));
    }

    @Override
    public String Serialize() throws MessageException {
        // The text is built from the database row, not from the fields in memory.
        super.Serialize();
        return doSerialize();
    }

    /** One tab-separated line in the order the server reads it. */
    protected String doSerialize() throws MessageException {
        StringBuilder result = new StringBuilder();
        Cursor cursor = getDrarilixContext().getDb().rawQuery(
                "SELECT Date,ID,Descr,OfficialName,INN,KPP,OKPO,IsOrganization,IsBuyer,IsSeller,Address," +
                        "OfficialAddress,ContactPerson,Phone,EMail,Form,Comment,CreateDate,WorkTime,Account,BIK," +
                        "CorrAccount,BankName,BankTown,Requisites,CreateDateTime,CreateLatitude,CreateLongitude" +
                        " FROM " + getHeaderTable().Name + " WHERE ID=?",
                new String[]{Integer.toString(getNumber())});
        try {
            // A fresh cursor's moveToNext lands on the first row; with no saved row the result is
            // an empty string.
            if (cursor.moveToNext()) {
                result.append(Formatter.DateTimeToServerString(new Date(cursor.getLong(0)))).append('\t');
                result.append(cursor.getInt(1)).append('\t');
                // Columns 2 to 14 (name through e-mail, the three flags included) go out as their
                // stored text, so a flag is sent as "1" or "0".
                for (int i = 2; i <= 14; i++) result.append(cursor.getString(i)).append('\t');
                // Широта и долгота клиента не передаются
                result.append("0\t0\t");
                result.append(cursor.getString(15)).append('\t');
                result.append(escapeText(cursor.getString(16))).append('\t');
                result.append(Formatter.DateTimeToServerString(new Date(cursor.getLong(17)))).append('\t');
                result.append(cursor.getInt(18)).append('\t');
                for (int i = 19; i <= 23; i++) result.append(cursor.getString(i)).append('\t');
                // Переводы строк и табуляции в реквизитах заменяются на 0x1E и 0x1F
                result.append(nonNull(cursor.getString(24)).replace("\r\n", "\u001E").replace('\n', '\u001E').replace('\t', '\u001F')).append('\t');
                // The photos are joined with 0x1F, and no photos give an empty field.
                result.append(TextUtils.join("\u001F", getPhotos()));
                result.append(serializeCreateAndSendLocations(cursor.getLong(25), cursor.getDouble(26), cursor.getDouble(27)));
                result.append("\r\n");
            }
        } finally {
            cursor.close();
        }
        return result.toString();
    }

    @Override
    public void startActivity(Activity activity, int id) throws MessageException {
        super.startActivity(activity, id);
        // Called after the base step; subclasses may open another screen here.
        doOpen(activity, id);
    }

    protected void doOpen(Activity activity, int number) {
        Intent intent = new Intent();
        intent.setClass(Globals.context, NewClientActivity.class);
        // The action "Open" and the "ID" extra are what NewClientActivity.init reads.
        intent.setAction("Open");
        intent.putExtra("ID", number);
        activity.startActivity(intent);
    }

    /** A client that other documents already use is not deleted. */
    @Override
    public void Delete(boolean force) throws MessageException {
        SQLiteDatabase db = getDrarilixContext().getDb();
        String clientId = CLIENT_PREFIX + getNumber();
        // Every kind with a Client column is checked except this one, and the first match throws
        // before anything is deleted.
        for (DocInfo docInfo : new DocInfoFactory().getAll(getDrarilixContext().getDbParams())) {
            if (docInfo.getDocClass() == NewClientDocument.class || !docInfo.getHeaderTable().Fields.containsKey("Client"))
                continue;
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + docInfo.getHeaderTable().Name + " WHERE Client=?",
                    new String[]{clientId});
            try {
                if (cursor.moveToFirst() && cursor.getInt(0) > 0)
                    throw new MessageException("Нельзя удалять нового клиента, так как он используется в документах");
            } finally {
                cursor.close();
            }
        }
        super.Delete(force);
        // Runs only after the base delete succeeds. Once the request has been sent the key is
        // already replaced, so this deletes nothing and the client keeps its real code.
        db.execSQL("DELETE FROM Clients WHERE ID=?", new Object[]{clientId});
    }

    /**
     * The answer is "<number>\t<client code>" when accepted, with a third field holding the error
     * when refused. The temporary key "NC_" + number is then replaced by the client code in
     * Clients, in every document and in the clients' GPS records.
     */
    @Override
    public void onDocumentSent(String answer) throws MessageException {
        SQLiteDatabase db = getDrarilixContext().getDb();
        // String.split drops trailing empty fields: "17\tK1" and "17\tK1\t" both give two fields
        // with the code K1, while "17\tK1\terror" gives three.
        String[] fields = answer.split("\t");
        String message = fields.length > 2 ? fields[2] : "";
        Log.logUserAction("Документ " + getClass().getSimpleName() + " №" + getNumber() + " выгружен. Статус: " + message);
        // The message and the BackgroundSend reset are written before any refusal is thrown, so a
        // refused request records its reason.
        db.execSQL("UPDATE " + getHeaderTable().Name + " SET SentMessage=?, BackgroundSend=0 WHERE ID=?",
                new Object[]{message, getNumber()});
        if (fields.length > 2) throw new MessageException(message);
        // An answer without a tab is reported whole as the error.
        if (fields.length < 2) throw new MessageException(answer);

        String oldClientId = CLIENT_PREFIX + getNumber();
        String newClientId = fields[1];
        // The database row and the fields in memory are both marked sent, so a later Save returns
        // early.
        db.execSQL("UPDATE " + getHeaderTable().Name + " SET Sent=1, BackgroundSend=0 WHERE ID=?", new Object[]{getNumber()});
        setSent(true);
        setBackgroundSend(BackgroundSend.None);
        // The Clients row is renamed first, then every header table with a Client column takes the
        // new code.
        db.execSQL("UPDATE Clients SET ID=? WHERE ID=?", new Object[]{newClientId, oldClientId});
        for (DocInfo docInfo : new DocInfoFactory().getAll(getDrarilixContext().getDbParams())) {
            if (docInfo.getHeaderTable().Fields.containsKey("Client"))
                db.execSQL("UPDATE " + docInfo.getHeaderTable().Name + " SET Client=? WHERE Client=?",
                        new Object[]{newClientId, oldClientId});
        }
        // The clients' GPS records move to the new code as well.
        db.execSQL("UPDATE ClientsGPS SET ID=? WHERE ID=?", new Object[]{newClientId, oldClientId});
    }
}
