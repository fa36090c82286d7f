/*
 * Stores and transmits new-client records kept in the NewClients table. The static New and Load
 * methods build instances, and Load reads every header column back into the inherited fields.
 * doSave writes those fields to NewClients, then mirrors the client into the Clients table under
 * an id of NC_ plus the number. doSerialize reads the stored row back and renders it as one
 * tab-separated line ending in CRLF. doOpen starts NewClientActivity with the Open action and the
 * number, which that activity passes back to the loader; there is no line table.
 */
package ru.belrorex.documents;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.Date;
import java.util.UUID;

import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.database.Metadata;
import ru.drarilix.multiversion.documents.BackgroundSend;
import ru.drarilix.multiversion.documents.DocInfo;
import ru.drarilix.multiversion.documents.DrariLixContext;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.drarilix.resources.R;

public class NewClientDocument extends ru.pelsatro.documents.NewClientDocument {

    public NewClientDocument(DrariLixContext drariLixContext) {
        super(drariLixContext);
    }

    @Override
    public Metadata.Table getHeaderTable() {
        // The header table is looked up by name in the current database metadata; its Name is
        // spliced into every query and save below.
        return Globals.CurrentDatabase.getMetadata().Tables.get("NewClients");
    }

    @Override
    public Metadata.Table getTableTable() {
        // The document has header fields only, so there is no line table to return.
        return null;
    }

    @Override
    public DocInfo getDocInfo() {
        // A new DocInfo is built on every call from the database parameters and the runtime class.
        return new DocInfoFactory().fromClass(getDrarilixContext().getDbParams(), getClass());
    }

    public static NewClientDocument New(DrariLixContext drariLixContext) {
        NewClientDocument doc = new NewClientDocument(drariLixContext);
        doc.New();
        return doc;
    }

    public static NewClientDocument Load(DrariLixContext drariLixContext, int number) {
        NewClientDocument doc = new NewClientDocument(drariLixContext);
        // New runs before Load so every field holds a default when no row matches the number,
        // because Load assigns fields only when a row is found.
        doc.New();
        doc.Load(number);
        return doc;
    }

    @Override
    protected void doOpen(Activity activity, int number) {
        // The action "Open" and the extra "ID" are exactly what NewClientActivity.init reads to
        // reload this document.
        Intent intent = new Intent();
        intent.setClass(Globals.context, NewClientActivity.class);
        intent.setAction("Open");
        intent.putExtra("ID", number);
        activity.startActivity(intent);
    }

    @Override
    protected String doSerialize() throws MessageException {
        // The protocol version decides below whether UniqueId is appended to the line.
        UserSettings.ProtocolVersion version = UserSettings.INSTANCE.getProtocolVersion(getDrarilixContext().getDb());
        StringBuilder result = new StringBuilder();
        // The order of this column list fixes the cursor indexes used below; inserting a column
        // shifts every later getX index.
        String query = "SELECT Date,ID,Descr,OfficialName,INN,KPP,OKPO,IsOrganization,IsBuyer,IsSeller,Address,"
                + "OfficialAddress,ContactPerson,Phone,EMail,Form,Comment,CreateDate,WorkTime,Account,BIK,"
                + "CorrAccount,BankName,BankTown,Requisites,CreateDateTime, CreateLatitude, CreateLongitude, UniqueId" +
                " FROM " + getHeaderTable().Name + "\n" +
                "WHERE ID='" + Integer.toString(getNumber()) + "'";
        Cursor cursor = getDrarilixContext().getDb().rawQuery(query, null);
        // When no row matches, nothing is appended and an empty string is returned.
        if (cursor.moveToNext()) {
            // Dates are stored as epoch milliseconds and converted to server text here; CreateDate
            // at index 17 is handled the same way.
            result.append(Formatter.DateTimeToServerString(new Date(cursor.getLong(0)))).append('\t');
            result.append(cursor.getInt(1)).append('\t');
            result.append(cursor.getString(2)).append('\t');
            result.append(cursor.getString(3)).append('\t');
            result.append(cursor.getString(4)).append('\t');
            result.append(cursor.getString(5)).append('\t');
            result.append(cursor.getString(6)).append('\t');
            result.append(cursor.getString(7)).append('\t');
            result.append(cursor.getString(8)).append('\t');
            result.append(cursor.getString(9)).append('\t');
            result.append(cursor.getString(10)).append('\t');
            result.append(cursor.getString(11)).append('\t');
            result.append(cursor.getString(12)).append('\t');
            result.append(cursor.getString(13)).append('\t');
            result.append(cursor.getString(14)).append('\t');
            // Two constant 0 fields sit between EMail and Form, so the line has more fields than
            // columns read; removing them shifts every later position.
            result.append('0').append('\t');
            result.append('0').append('\t');
            result.append(cursor.getString(15)).append('\t');
            // Only the Comment column is passed through escapeText; the other text columns are
            // written as stored.
            result.append(escapeText(cursor.getString(16))).append('\t');
            result.append(Formatter.DateTimeToServerString(new Date(cursor.getLong(17)))).append('\t');
            result.append(cursor.getInt(18)).append('\t');
            result.append(cursor.getString(19)).append('\t');
            result.append(cursor.getString(20)).append('\t');
            result.append(cursor.getString(21)).append('\t');
            result.append(cursor.getString(22)).append('\t');
            result.append(cursor.getString(23)).append('\t');
            // Line breaks become U+001E and tabs become U+001F so multi-line requisites stay
            // within one tab field on one line. For example, "a\r\nb\tc" becomes a, U+001E, b,
            // U+001F, c; the \r\n pair is replaced first so it yields one separator, not two.
            result.append(cursor.getString(24).replace("\r\n", "\u001E").replace('\n', '\u001E').replace('\t', '\u001F')).append('\t');
            // Photo names are joined with U+001F into one field, with no tab written after it.
            result.append(TextUtils.join("\u001F", getPhotos()));
            // Columns 25 to 27 (CreateDateTime, CreateLatitude, CreateLongitude) are passed to
            // serializeCreateAndSendLocations, whose text is appended right after the photos.
            result.append(serializeCreateAndSendLocations(cursor.getLong(25), cursor.getDouble(26), cursor.getDouble(27)));
            // UniqueId is added as a final tab field only when the protocol version is at least
            // 5050090; older versions receive the line without it.
            if (version.toInt() >= 5050090)
                result.append("\t").append(cursor.getString(28));
            result.append("\r\n");
        }
        cursor.close();
        return result.toString();
    }

    @Override
    protected void Load(int aNewClientId) {
        // The parent load runs first, and its values are then overwritten by the columns read
        // here.
        super.Load(aNewClientId);
        // The column order fixes the indexes 0 to 31 read below, and it differs from the order
        // used by doSerialize.
        String aQuery =
                "SELECT Date,Comment,Sent," +
                        "\tDescr, OfficialName, INN,KPP,OKPO,Address,OfficialAddress," +
                        "\tContactPerson, Phone, EMail," +
                        "\tIsBuyer, IsSeller, IsOrganization," +
                        "\tForm," +
                        "\tAccount, BIK, CorrAccount, BankName, BankTown,\n" +
                        "\tRequisites,CreateDate,BackgroundSend,SentMessage,\n" +
                        "\tWorkTime,CreateDateTime, CreateLatitude, CreateLongitude, NumberSecond, UniqueId" +
                        " FROM " + getHeaderTable().Name + "\n" +
                        "WHERE ID=" + Integer.toString(aNewClientId);

        Cursor q = getDrarilixContext().getDb().rawQuery(aQuery, null);
        if (q.moveToFirst()) {
            // The number and all fields are set only when the row exists; otherwise the defaults
            // from New remain.
            setNumber(aNewClientId);
            setDate(new Date(q.getLong(0)));
            setComment(q.getString(1));
            // Any positive stored value counts as sent; 0 counts as not sent.
            setSent(q.getInt(2) > 0);
            Descr = q.getString(3);
            OfficialName = q.getString(4);
            INN = q.getString(5);
            KPP = q.getString(6);
            OKPO = q.getString(7);
            Address = q.getString(8);
            OfficialAddress = q.getString(9);
            ContactPerson = q.getString(10);
            Phone = q.getString(11);
            EMail = q.getString(12);
            IsBuyer = q.getInt(13) > 0;
            IsSeller = q.getInt(14) > 0;
            // The IsOrganization column holds the enum's integer, and doSave writes it back with
            // value().
            OrganizationType = OrganizationTypeEnum.fromInt(q.getInt(15));
            ClientAnketaForm = q.getString(16);
            AccountNumber = q.getString(17);
            BIK = q.getString(18);
            CorrAccountNumber = q.getString(19);
            BankName = q.getString(20);
            BankTown = q.getString(21);
            setRequisites(q.getString(22));
            setCreateDate(new Date(q.getLong(23)));
            setBackgroundSend(BackgroundSend.Companion.fromInt(q.getInt(24)));
            setSentMessage(q.getString(25));
            setWorkTimeCounter(q.getInt(26));
            // CreateDateTime and the creation coordinates go into the base values, which doSave
            // writes back through getBaseValues(false).
            setBaseValues(q.getLong(27), q.getDouble(28), q.getDouble(29));
            setNumberSecondValue(q.getString(30));
            // UniqueId must hold a valid UUID string, because UUID.fromString throws on any other
            // text.
            setUniqueId(UUID.fromString(q.getString(31)));
        }
        q.close();
    }


    // Save to database
    @Override
    public void doSave() throws MessageException {
        ContentValues headerCV = new ContentValues();
        headerCV.put("ID", getNumber());
        // The header links to its Clients row through the same key, e.g. number 17 gives "NC_17".
        headerCV.put("Client", "NC_" + Integer.toString(getNumber()));
        headerCV.put("Date", getDate().getTime());
        headerCV.put("DESCR", Descr);
        headerCV.put("OfficialName", OfficialName);
        headerCV.put("INN", INN);
        headerCV.put("KPP", KPP);
        headerCV.put("OKPO", OKPO);
        headerCV.put("IsOrganization", OrganizationType.value());
        headerCV.put("IsBuyer", IsBuyer);
        headerCV.put("IsSeller", IsSeller);
        headerCV.put("Address", Address);
        headerCV.put("OfficialAddress", OfficialAddress);
        headerCV.put("ContactPerson", ContactPerson);
        headerCV.put("Phone", Phone);
        headerCV.put("EMail", EMail);
        // The header row stores zero coordinates; the creation coordinates travel in the base
        // values added below.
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
        // SentMessage is cleared on every save.
        headerCV.put("SentMessage", "");
        headerCV.put("NumberSecond", getNumberSecondValue());
        headerCV.put("UniqueId", getUniqueId().toString());
        // The base values are added last, so any key they share with the puts above replaces the
        // earlier value.
        headerCV.putAll(getBaseValues(false));

        // replace inserts the row or overwrites the one with the same key; a failure is logged
        // and stops the save.
        long inst = getDrarilixContext().getDb().replace(getHeaderTable().Name, null, headerCV);
        // A failed header write is logged and thrown, so the Clients row is not touched.
        if (inst == -1) {
            Log.logError(Globals.context.getString(R.string.msgErrorSavingDocument));
            throw new MessageException(Globals.context, R.string.msgErrorSavingDocument);
        }

        // Builds the payment line from the bank fields, e.g. account 123, bank X, BIK 456 and
        // corr. account 789 give "р/с 123, в банке X, БИК 456, к/с 789". A null field prints as
        // "null".
        String ClientPaymentReq = String.format("р/с %s, в банке %s, БИК %s, к/с %s",
                AccountNumber, BankName, BIK, CorrAccountNumber);

        // A full Clients row is built so the new client also exists in the client table, with
        // constants for every column the form does not collect.
        ContentValues cv = new ContentValues();
        cv.put("ID", "NC_" + Integer.toString(getNumber()));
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
        cv.put("PaymentReq", ClientPaymentReq);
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
        // Extra holds the lowercased name and address joined by a space, e.g. "Shop" and "Main St"
        // give "shop main st".
        cv.put("Extra", Descr.toLowerCase() + " " + Address.toLowerCase());
        cv.put("Picture", "");
        cv.put("GruzAddress", "");
        cv.put("GruzOfficialAddress", "");
        cv.put("GruzPaymentReq", "");
        cv.put("IsEndCustomer", "");

        // Every Clients column must be put above; adding a field to that table without a matching
        // put trips this assertion.
        Log.assertTrue(cv.size() == Globals.CurrentDatabase.getMetadata().Tables.get("Clients").Fields.size(),
                "Заполнены не все поля клиента");

        // A failed Clients write is only logged, not thrown, so the header row already saved stays
        // in place.
        inst = getDrarilixContext().getDb().replace("Clients", null, cv);
        if (inst == -1)
            Log.logError(Globals.context.getString(R.string.msgErrorSavingDocument));
    }
}
