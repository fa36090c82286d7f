/*
 * Keeps a client created on the device in the NewClients header table and mirrors it as a row in
 * the Clients table under the temporary ID "NC_<number>", so other documents can refer to it
 * before it is sent. Load fills the public fields from a header row by column position, and Save
 * writes both the header row and the Clients row. Serialize turns the stored row into one
 * tab-separated line for sending. Delete refuses while other documents reference the client, and
 * after a successful send onDocumentSent swaps the temporary ID for the server's ID in Clients,
 * every document table with a Client field, and ClientsGPS.
 */
package ru.renmelio.documents;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import java.util.Date;

import ru.drarilix.common.Assert;
import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;

public class NewClientDocument extends DrariLixDocument {

    /**
     * Legal form of the client, kept as an integer in the IsOrganization column: 0 for IP, 1 for
     * OOO.
     */
    public enum OrganizationTypeEnum {
        IP(0), OOO(1);
        private final int value;

        private OrganizationTypeEnum(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /**
         * Any stored value other than 0 or 1 falls back to IP, so an unexpected column value still
         * yields a usable type.
         */
        public static OrganizationTypeEnum fromInt(int value) {
            switch (value) {
                case 0: return IP;
                case 1: return OOO;
                default: return IP;
            }
        }

        /**
         * Returns a Russian display label instead of the constant name, so code that needs the
         * identifier must use name() or value().
         */
        public String toString() {
            switch (this.value) {
                case 0: return "Индивидуальный предприниматель";
                case 1: return "Организация";
                default: return "";
            }
        }
    };
    public String Descr;
    public String OfficialName;
    public String INN;
    public String KPP;
    public String OKPO;
    /**
     * A new document defaults to OOO, while fromInt falls back to IP; Load overwrites this default
     * from the database.
     */
    public OrganizationTypeEnum OrganizationType = OrganizationTypeEnum.OOO;
    public boolean IsBuyer;
    public boolean IsSeller;
    public String Address;
    public String OfficialAddress;
    public String ContactPerson;
    public String Phone;
    public String EMail;
    /**
     * Starts as an empty string so Save can write the Form column for a document that was never
     * loaded.
     */
    public String ClientAnketaForm = "";
    public String AccountNumber;
    public String BIK;
    public String CorrAccountNumber;
    public String BankName;
    public String BankTown;

    /**
     * A new client has only a header row, so no line table is bound.
     */
    public NewClientDocument() {
        HeaderTable = Globals.CurrentDatabase.getMetadata().Tables.get("NewClients");
        TableTable = null;
    }

    /**
     * Cursor indices follow the SELECT column order, so adding or moving a column means shifting
     * every index below. If no row has this ID, the fields keep their previous values.
     */
    public void Load(int Number) {
        super.Load(Number);
        String sql = "SELECT Date,Comment,Sent,"
            + "\t" + "Descr, OfficialName, INN,KPP,OKPO,Address,OfficialAddress, ContactPerson, Phone, EMail,"
            + "\t" + "IsBuyer, IsSeller, IsOrganization,"
            + "\t" + "Form,"
            + "\t" + "Account, BIK, CorrAccount, BankName, BankTown,"
            + "\n\t" + "Requisites,DateFirstSave" + "\n"
            + "FROM " + HeaderTable.Name + "\n"
            + "WHERE ID=" + Integer.toString(Number);
        Cursor cur = Globals.CurrentDatabase.Database.rawQuery(sql, null);
        if (cur.moveToFirst()) {
            this.Number = Number;
            this.Date = new Date(cur.getLong(0));
            this.Comment = cur.getString(1);
            // Flags are stored as integers; any positive value counts as true.
            this.Sent = cur.getInt(2) > 0;
            this.Descr = cur.getString(3);
            this.OfficialName = cur.getString(4);
            this.INN = cur.getString(5);
            this.KPP = cur.getString(6);
            this.OKPO = cur.getString(7);
            this.Address = cur.getString(8);
            this.OfficialAddress = cur.getString(9);
            this.ContactPerson = cur.getString(10);
            this.Phone = cur.getString(11);
            this.EMail = cur.getString(12);
            this.IsBuyer = cur.getInt(13) > 0;
            this.IsSeller = cur.getInt(14) > 0;
            this.OrganizationType = OrganizationTypeEnum.fromInt(cur.getInt(15));
            this.ClientAnketaForm = cur.getString(16);
            this.AccountNumber = cur.getString(17);
            this.BIK = cur.getString(18);
            this.CorrAccountNumber = cur.getString(19);
            this.BankName = cur.getString(20);
            this.BankTown = cur.getString(21);
            this.Requisites = cur.getString(22);
            // The DateFirstSave column is loaded into LastChangeTime, and Save writes
            // getLastChangeDate() back to the same column.
            this.LastChangeTime = new Date(cur.getLong(23));
        }
        cur.close();
    }

    /**
     * After the base save, a document already sent is left untouched, so rows confirmed by the
     * server are not overwritten. Descr must be non-empty before anything is written.
     */
    public void Save() throws MessageException {
        super.Save();
        if (this.Sent) return;
        if (this.Descr.length() == 0) throw new MessageException("Не указано название клиента");

        ContentValues values = new ContentValues();
        values.put("ID", Number);
        // Links the header row to its Clients row; for example, document 15 gets "NC_15".
        values.put("Client", "NC_" + Integer.toString(Number));
        values.put("Date", Date.getTime());
        values.put("DESCR", Descr);
        values.put("OfficialName", OfficialName);
        values.put("INN", INN);
        values.put("KPP", KPP);
        values.put("OKPO", OKPO);
        values.put("IsOrganization", OrganizationType.value());
        values.put("IsBuyer", IsBuyer);
        values.put("IsSeller", IsSeller);
        values.put("Address", Address);
        values.put("OfficialAddress", OfficialAddress);
        values.put("ContactPerson", ContactPerson);
        values.put("Phone", Phone);
        values.put("EMail", EMail);
        values.put("Latitude", 0);
        values.put("Longitude", 0);
        values.put("Form", ClientAnketaForm);
        values.put("Comment", Comment);
        values.put("Sent", Sent);
        values.put("Requisites", Requisites);
        values.put("DateFirstSave", getLastChangeDate().getTime());
        values.put("Account", AccountNumber);
        values.put("BIK", BIK);
        values.put("CorrAccount", CorrAccountNumber);
        values.put("BankName", BankName);
        values.put("BankTown", BankTown);

        // replace inserts the row or overwrites the one with the same key, so saving twice updates
        // rather than duplicates. A failure is only logged, and the Clients row is still written.
        if (Globals.CurrentDatabase.Database.replace(HeaderTable.Name, null, values) == -1) {
            Assert.logError("Ошибка при сохранении документа");
        }

        // Добавляем нового клиента в список клиентов
        String PaymentReq = String.format( "р/с %s, в банке %s, БИК %s, к/с %s",
                                    AccountNumber,
                                    BankName,
                                    BIK,
                                    CorrAccountNumber);
        // Clients row for the new client: fields it has no data for get empty strings or zeros,
        // and price type and discount are marked not editable. The payment string above passes
        // null bank fields through String.format as the text "null".
        ContentValues client = new ContentValues();
        client.put("ID", "NC_" + Integer.toString(Number));
        client.put("Sort", 0);
        client.put("DESCR", this.Descr);
        client.put("PARENT", "");
        client.put("IsGroup", 0);
        client.put("Address", this.Address);
        client.put("Debt", "");
        client.put("PriceType", "");
        client.put("Comment", this.Comment);
        // Gruzopoluch is filled with the same OfficialName.
        client.put("Gruzopoluch", this.OfficialName);
        client.put("OfficialName", this.OfficialName);
        client.put("PaymentReq", PaymentReq);
        client.put("OfficialAddress", this.OfficialAddress);
        client.put("INN", this.INN);
        client.put("KPP", this.KPP);
        client.put("Color", 0);
        client.put("Label", 0);
        client.put("Discount", "");
        client.put("Firm", "");
        client.put("PriceTypeNotEditable", 1);
        client.put("DiscountNotEditable", 1);
        client.put("Phone", this.Phone);
        client.put("OKPO", this.OKPO);
        client.put("Form", this.ClientAnketaForm);
        client.put("Latitude", 0);
        client.put("Longitude", 0);

        // Ties this code to the Clients schema: the number of keys put here must equal the field
        // count in the metadata, so adding a column to Clients also needs a put here.
        Assert.assertTrue(
                client.size() == Globals.CurrentDatabase.getMetadata().Tables.get("Clients").Fields.size(),
                "Заполнены не все поля клиента");
        // Keyed by "NC_<number>", so repeated saves overwrite the same client row.
        if (Globals.CurrentDatabase.Database.replace("Clients", null, client) == -1) {
            Assert.logError("Ошибка при сохранении клиента");
        }
    }

    /**
     * Opens the edit screen with action "Open" and the document number in the "ID" extra.
     */
    public void Open(Activity sender, int Number) {
        super.Open(sender, Number);

        Intent it = new Intent();
        it.setClass(Globals.context, NewClientActivity.class);
        it.setAction("Open");
        it.putExtra("ID", Number);

        sender.startActivity(it);
    }

    /**
     * Builds one CRLF-terminated, tab-separated record from the stored row, or an empty string if
     * no row matches. The receiver parses by position, and Latitude and Longitude are always sent
     * as "0" between EMail and Form.
     */
    public String Serialize() throws MessageException {
        super.Serialize();
        StringBuilder buf = new StringBuilder();
        String sql = "SELECT Date,ID,Descr,OfficialName,INN,KPP,OKPO,IsOrganization,IsBuyer,IsSeller,"
            + "\t" + "Address,OfficialAddress,ContactPerson,Phone,EMail,Form,Comment,DateFirstSave,"
            + "\t" + "Account,BIK,CorrAccount,BankName,BankTown,Requisites"
            + "\n"
            + "FROM " + HeaderTable.Name + "\n"
            + "WHERE ID='" + Integer.toString(Number) + "'";
        Cursor cur = Globals.CurrentDatabase.Database.rawQuery(sql, null);
        if (cur.moveToNext()) {
            buf.append(Formatter.DateTimeToServerString(new Date(cur.getLong(0))));
            buf.append("\t");
            buf.append(cur.getInt(1));
            buf.append("\t");
            buf.append(cur.getString(2));
            buf.append("\t");
            buf.append(cur.getString(3));
            buf.append("\t");
            buf.append(cur.getString(4));
            buf.append("\t");
            buf.append(cur.getString(5));
            buf.append("\t");
            buf.append(cur.getString(6));
            buf.append("\t");
            buf.append(cur.getString(7));
            buf.append("\t");
            buf.append(cur.getString(8));
            buf.append("\t");
            buf.append(cur.getString(9));
            buf.append("\t");
            buf.append(cur.getString(10));
            buf.append("\t");
            buf.append(cur.getString(11));
            buf.append("\t");
            buf.append(cur.getString(12));
            buf.append("\t");
            buf.append(cur.getString(13));
            buf.append("\t");
            buf.append(cur.getString(14));
            buf.append("\t");
            buf.append("0"); // Latitude
            buf.append("\t");
            buf.append("0"); // Longitude
            buf.append("\t");
            buf.append(cur.getString(15)); // Form
            buf.append("\t");
            buf.append(cur.getString(16).replace("\r\n", "\u001E").replace('\n', '\u001E').replace('\t', '\u001F')); // Comment
            buf.append("\t");
            buf.append(Formatter.DateTimeToServerString(new Date(cur.getLong(17)))); // DateFirstSave
            buf.append("\t");
            buf.append(cur.getString(18)); // Account
            buf.append("\t");
            buf.append(cur.getString(19)); // BIK
            buf.append("\t");
            buf.append(cur.getString(20)); // CorrAccount
            buf.append("\t");
            buf.append(cur.getString(21)); // BankName
            buf.append("\t");
            buf.append(cur.getString(22)); // BankTown
            buf.append("\t");
            // Requisites: CRLF pairs become U+001E and tabs U+001F before the record ends.
            buf.append(cur.getString(23).replace("\r\n", "\u001e").replace('\t', '\u001f'));
            buf.append("\r\n");
        }
        cur.close();
        return buf.toString();
    }

    /**
     * Builds one COUNT query per other document header table that has a Client column and joins
     * them with UNION ALL, giving one row per table. Deletion goes ahead only if every count is
     * zero, and it then also removes the mirrored Clients row.
     */
    public void Delete() throws MessageException {
        super.Delete();

        StringBuilder buf = new StringBuilder();
        DocInfo[] arr = DocInfo.getAll();
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].DocClass != this.getClass() && arr[i].HeaderTable.Fields.containsKey("Client")) {
                if (buf.length() > 0) buf.append("\n" + "UNION ALL" + "\n");
                buf.append("SELECT COUNT(" + arr[i].HeaderTable.Name + ".Client)" + "\n");
                buf.append("FROM " + arr[i].HeaderTable.Name + "\n");
                buf.append("WHERE " + arr[i].HeaderTable.Name + ".Client='NC_" + Integer.toString(Number) + "'");
            }
        }
        boolean OK = true;
        Cursor cur = Globals.CurrentDatabase.Database.rawQuery(buf.toString(), null);
        while(cur.moveToNext()) {
            // For example, counts of 0, 2 and 0 leave OK false and block the deletion.
            OK &= cur.getInt(0) == 0;
        }
        cur.close();
        if (!OK) {
            throw new MessageException("Нельзя удалять нового клиента, так как он используется в документах");
        }

        super.Delete();
        Globals.CurrentDatabase.Database.execSQL("DELETE FROM Clients WHERE ID='NC_" + Integer.toString(Number) + "'");
    }

    /**
     * The response is split on tabs. More than two fields means the third one is an error text,
     * which is thrown to the caller. Otherwise the second field is the permanent client ID from
     * the server.
     */
    public void onDocumentSent(String Response) throws MessageException {
        super.onDocumentSent(Response);

        // Декодирование ответа
        String[] arr = Response.split("\t");
        if (arr.length > 2) throw new MessageException(arr[2]);

        String oldID = "NC_" + Integer.toString(Number);
        String newID = arr[1];

        // Marking the document Sent makes later Save calls return without rewriting it.
        String sql = "UPDATE " + HeaderTable.Name
            + " SET Sent=1"
            + " WHERE ID=" + Integer.toString(Number);
        Globals.CurrentDatabase.Database.execSQL(sql);

        // The temporary ID is replaced in Clients, in every document table with a Client column
        // (this class's own table included), and in ClientsGPS, so references to the client stay
        // consistent.
        sql = "UPDATE Clients"
                + " SET ID=?"
                + " WHERE ID=?";
        Globals.CurrentDatabase.Database.execSQL(sql, new Object[] { newID, oldID });

        DocInfo[] arr_1 = DocInfo.getAll();
        for (int i = 0; i < arr_1.length; i++) {
            if (arr_1[i].HeaderTable.Fields.containsKey("Client")) {
                sql = "UPDATE " + arr_1[i].HeaderTable.Name
                    + " SET Client=?"
                    + " WHERE Client=?";
                Globals.CurrentDatabase.Database.execSQL(sql, new Object[] { newID, oldID });
            }
        }

        sql = "UPDATE ClientsGPS"
            + " SET ID=?"
            + " WHERE ID=?";
        Globals.CurrentDatabase.Database.execSQL(sql, new Object[] { newID, oldID });
    }

}
