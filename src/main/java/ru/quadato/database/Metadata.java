/*
 * Builds the schema description for the application's local database. The constructor creates one
 * Table per stored entity and gives it an integer. It fills the table's Fields map with each
 * column's name, SQL type and, where given, a length. Some tables also get a composite-key
 * Constraint string or Index strings. Each finished table goes into the inherited Tables map under
 * its name. Everything happens during construction, so a new Metadata is complete once the
 * constructor returns. Order matters in one place: SalesHelp reads key lengths from Clients and
 * Goods, so those two must already be in Tables.
 */
package ru.quadato.database;

/**
 * The superclass has the same simple name, Metadata, so it has to be written fully qualified; an
 * import would clash with this class's own name. Tables is not declared here, so it is inherited
 * and filled only by the constructor below.
 */
public class Metadata extends ru.drarilix.multiversion.database.Metadata {
    /**
     * Every block follows the same steps: create a Table with a name and an integer, put each
     * Field into Fields keyed by its own column name, then put the Table into Tables. The integers
     * run from 0 to 41, skip 5 and 20, and are never reused. Fields and Tables are maps keyed by
     * name, so putting an existing name again replaces the earlier entry; it does not add a second
     * column or table.
     */
    public Metadata() {
        // The five-argument Field form starting with true is used only for ID columns. It is never
        // used in a table that sets a Constraint string. Here ID is nchar 32, the width most
        // reference tables use for IDs. The plain (name, type) form covers types written without a
        // length, such as int and bit. The three-argument form adds a length, so DESCR is nvarchar
        // 50.
        Table firms = new Table("Firms", 0);
        firms.Fields.put("ID", new Field(true, "ID", "nchar", 32, -1));
        firms.Fields.put("DESCR", new Field("DESCR", "nvarchar", 50));
        firms.Fields.put("Sort", new Field("Sort", "int"));
        firms.Fields.put("UseVAT", new Field("UseVAT", "bit"));
        firms.Fields.put("OfficialName", new Field("OfficialName", "nvarchar", 150));
        firms.Fields.put("PaymentReq", new Field("PaymentReq", "nvarchar", 200));
        firms.Fields.put("OfficialAddress", new Field("OfficialAddress", "nvarchar", 100));
        firms.Fields.put("INN", new Field("INN", "nchar", 20));
        firms.Fields.put("KPP", new Field("KPP", "nchar", 20));
        firms.Fields.put("RegistrationCert", new Field("RegistrationCert", "nvarchar", 50));
        firms.Fields.put("Rukovod", new Field("Rukovod", "nvarchar", 50));
        firms.Fields.put("Predprin", new Field("Predprin", "nvarchar", 50));
        firms.Fields.put("Bookkeeper", new Field("Bookkeeper", "nvarchar", 50));
        firms.Fields.put("OKPO", new Field("OKPO", "nchar", 10));
        // The Gruz-prefixed columns repeat OfficialName, PaymentReq, OfficialAddress, INN, KPP and
        // OKPO with the same types and lengths (150, 200, 100, 20, 20, 10). Changing a length in
        // one set leaves the other set as it was.
        firms.Fields.put("GruzOfficialName", new Field("GruzOfficialName", "nvarchar", 150));
        firms.Fields.put("GruzPaymentReq", new Field("GruzPaymentReq", "nvarchar", 200));
        firms.Fields.put("GruzOfficialAddress", new Field("GruzOfficialAddress", "nvarchar", 100));
        firms.Fields.put("GruzINN", new Field("GruzINN", "nchar", 20));
        firms.Fields.put("GruzKPP", new Field("GruzKPP", "nchar", 20));
        firms.Fields.put("GruzOKPO", new Field("GruzOKPO", "nchar", 10));
        // The key comes from firms.Name rather than a repeated literal, so the map key is always
        // the string passed to the Table constructor.
        Tables.put(firms.Name, firms);

        // Clients holds a hierarchy. PARENT uses the same nchar 32 type as ID, so it can hold
        // another row's ID, and IsGroup is a bit stored beside it. Sort is the column indexed at
        // the end of the block.
        Table clients = new Table("Clients", 1);
        clients.Fields.put("ID", new Field(true, "ID", "nchar", 32, -1));
        clients.Fields.put("Sort", new Field("Sort", "int"));

        clients.Fields.put("DESCR", new Field("DESCR", "nvarchar", 50));
        clients.Fields.put("PARENT", new Field("PARENT", "nchar", 32));
        clients.Fields.put("IsGroup", new Field("IsGroup", "bit"));

        clients.Fields.put("Address", new Field("Address", "nvarchar", 100));
        // Debt is an nvarchar 45 text column, not money, here and in Contracts. Its value is
        // stored as text, not as a number.
        clients.Fields.put("Debt", new Field("Debt", "nvarchar", 45));
        clients.Fields.put("PriceType", new Field("PriceType", "nchar", 32));
        clients.Fields.put("Comment", new Field("Comment", "nvarchar", 100));

        clients.Fields.put("OfficialName", new Field("OfficialName", "nvarchar", 150));
        clients.Fields.put("Gruzopoluch", new Field("Gruzopoluch", "nvarchar", 150));
        clients.Fields.put("PaymentReq", new Field("PaymentReq", "nvarchar", 200));
        clients.Fields.put("OfficialAddress", new Field("OfficialAddress", "nvarchar", 100));
        clients.Fields.put("INN", new Field("INN", "nchar", 20));
        clients.Fields.put("KPP", new Field("KPP", "nchar", 20));
        clients.Fields.put("Color", new Field("Color", "int"));
        clients.Fields.put("Label", new Field("Label", "bit"));

        // Discount, Firm and PriceType (above) are nchar 32, the same type and width as the ID
        // columns of Discounts, Firms and PriceTypes. So each can hold one of those IDs without
        // truncation.
        clients.Fields.put("Discount", new Field("Discount", "nchar", 32));
        clients.Fields.put("Firm", new Field("Firm", "nchar", 32));
        clients.Fields.put("PriceTypeNotEditable", new Field("PriceTypeNotEditable", "bit"));
        clients.Fields.put("DiscountNotEditable", new Field("DiscountNotEditable", "bit"));
        clients.Fields.put("Phone", new Field("Phone", "nchar", 60));
        clients.Fields.put("OKPO", new Field("OKPO", "nchar", 10));
        clients.Fields.put("Form", new Field("Form", "nvarchar", 50));
        // Latitude and Longitude are double here and in ClientsGPS, whereas NewClients declares
        // its coordinates as money.
        clients.Fields.put("Latitude", new Field("Latitude", "double"));
        clients.Fields.put("Longitude", new Field("Longitude", "double"));
        clients.Fields.put("Extra", new Field("Extra", "nvarchar", 150));
        // LongDescr is text, passed without a length like the other text, ntext, datetime and
        // double columns.
        clients.Fields.put("LongDescr", new Field("LongDescr", "text"));
        // Index entries are strings of the form "IndexName ON Table(columns)", so the table name
        // inside the string must match Name. Renaming the table without editing this string would
        // leave it pointing at the old name.
        clients.Index.add("ClientsSort ON Clients(Sort)");
        Tables.put(clients.Name, clients);

        // Contracts does not flag its ID with true. Instead Constraint declares a primary key over
        // Client, ID and Firm, each nchar 32. By SQL rules the same contract ID can then repeat
        // for different client and firm pairs; only the full triple must be unique.
        Table contracts = new Table("Contracts", 2);
        contracts.Constraint = "PK_ContractClient PRIMARY KEY (Client,ID,Firm)";
        contracts.Fields.put("ID", new Field("ID", "nchar", 32));
        contracts.Fields.put("Client", new Field("Client", "nchar", 32));
        contracts.Fields.put("Firm", new Field("Firm", "nchar", 32));
        contracts.Fields.put("DESCR", new Field("DESCR", "nvarchar", 50));
        contracts.Fields.put("PriceType", new Field("PriceType", "nchar", 32));
        contracts.Fields.put("Debt", new Field("Debt", "nvarchar", 45));
        contracts.Fields.put("Discount", new Field("Discount", "nchar", 32));
        Tables.put(contracts.Name, contracts);

        // GoodGroups has the same four columns as ClientSegments further down: ID, Sort, DESCR and
        // PARENT. It differs in carrying an index on Sort.
        Table goodGroups = new Table("GoodGroups", 3);
        goodGroups.Fields.put("ID", new Field(true, "ID", "nchar", 32, -1));
        goodGroups.Fields.put("Sort", new Field("Sort", "int"));
        goodGroups.Fields.put("DESCR", new Field("DESCR", "nvarchar", 50));
        goodGroups.Fields.put("PARENT", new Field("PARENT", "nchar", 32));
        goodGroups.Index.add("GoodGroupsSort ON GoodGroups(Sort)");
        Tables.put(goodGroups.Name, goodGroups);

        // Goods uses a wider DESCR (nvarchar 100) than the 50 most tables use. It stores Rest as
        // money, and GoodsRest also has a Rest money column keyed by nchar 32 ID.
        Table goods = new Table("Goods", 4);
        goods.Fields.put("ID", new Field(true, "ID", "nchar", 32, -1));
        goods.Fields.put("Sort", new Field("Sort", "int"));
        goods.Fields.put("DESCR", new Field("DESCR", "nvarchar", 100));
        goods.Fields.put("Extra", new Field("Extra", "nvarchar", 150));
        goods.Fields.put("PARENT", new Field("PARENT", "nchar", 32));
        goods.Fields.put("FullName", new Field("FullName", "nvarchar", 100));
        goods.Fields.put("Fract", new Field("Fract", "bit"));
        goods.Fields.put("Rest", new Field("Rest", "money"));
        // Acts is the only field built with the six-argument form: false in the flag slot, -1 in
        // both numeric slots, and the string "0" as a final argument that no other column
        // receives.
        goods.Fields.put("Acts", new Field(false, "Acts", "money", -1, -1, "0"));
        goods.Fields.put("PriceEditable", new Field("PriceEditable", "bit"));
        goods.Fields.put("VATValue", new Field("VATValue", "float"));
        goods.Fields.put("Picture", new Field("Picture", "nvarchar", 100));
        goods.Fields.put("Color", new Field("Color", "int"));
        goods.Fields.put("Country", new Field("Country", "nvarchar", 50));
        goods.Fields.put("GTD", new Field("GTD", "nvarchar", 30));
        goods.Fields.put("Form", new Field("Form", "nvarchar", 50));
        goods.Fields.put("LongDescr", new Field("LongDescr", "text"));
        // CountryCode and Units.Code are the only two columns typed char rather than nchar, both
        // of length 3.
        goods.Fields.put("CountryCode", new Field("CountryCode", "char", 3));
        // Goods gets two index strings, one on Sort and one on PARENT. Clients and GoodGroups each
        // index only Sort.
        goods.Index.add("GoodsSort ON Goods(Sort)");
        goods.Index.add("GoodsParent ON Goods(PARENT)");
        Tables.put(goods.Name, goods);

        // GoodsRest takes number 6; no table in this constructor uses 5.
        Table goodsRest = new Table("GoodsRest", 6);
        goodsRest.Fields.put("ID", new Field(true, "ID", "nchar", 32, -1));
        goodsRest.Fields.put("Rest", new Field("Rest", "money"));
        Tables.put(goodsRest.Name, goodsRest);

        // Units is keyed by the pair (Good, ID), so unit IDs only need to be unique within one
        // good. Coef and Weight are money, and Type is the only tinyint column in the schema.
        Table units = new Table("Units", 7);
        units.Constraint = "PK_GoodUnit PRIMARY KEY (Good,ID)";
        units.Fields.put("ID", new Field("ID", "nchar", 32));
        units.Fields.put("Good", new Field("Good", "nchar", 32));
        units.Fields.put("DESCR", new Field("DESCR", "nvarchar", 10));
        units.Fields.put("Type", new Field("Type", "tinyint"));
        units.Fields.put("Coef", new Field("Coef", "money"));
        units.Fields.put("BarCode", new Field("BarCode", "nvarchar", 30));
        units.Fields.put("Weight", new Field("Weight", "money"));
        units.Fields.put("Code", new Field("Code", "char", 3));
        Tables.put(units.Name, units);

        // Agents holds only an ID and a description.
        Table agents = new Table("Agents", 8);
        agents.Fields.put("ID", new Field(true, "ID", "nchar", 32, -1));
        agents.Fields.put("DESCR", new Field("DESCR", "nvarchar", 50));
        Tables.put(agents.Name, agents);

        // Discounts stores its rate as money. Other tables refer to a discount through an nchar 32
        // Discount column that matches this ID.
        Table discounts = new Table("Discounts", 9);
        discounts.Fields.put("ID", new Field(true, "ID", "nchar", 32, -1));
        discounts.Fields.put("Discount", new Field("Discount", "money"));
        discounts.Fields.put("DESCR", new Field("DESCR", "nvarchar", 25));
        Tables.put(discounts.Name, discounts);

        Table priceTypes = new Table("PriceTypes", 10);
        priceTypes.Fields.put("ID", new Field(true, "ID", "nchar", 32, -1));
        priceTypes.Fields.put("DESCR", new Field("DESCR", "nvarchar", 25));
        Tables.put(priceTypes.Name, priceTypes);

        // Prices has no ID column. Its key (Good, PriceType) allows at most one Price per good for
        // each price type.
        Table prices = new Table("Prices", 11);
        prices.Constraint = "PK_GoodPriceType PRIMARY KEY (Good,PriceType)";
        prices.Fields.put("Good", new Field("Good", "nchar", 32));
        prices.Fields.put("PriceType", new Field("PriceType", "nchar", 32));
        prices.Fields.put("Price", new Field("Price", "money"));
        Tables.put(prices.Name, prices);

        // Invoices is a document header with an int ID flagged true and -1 in both numeric slots,
        // instead of an nchar length. Orders declares the same 21 columns with the same types. A
        // column added to one is not added to the other, so the two must be edited together to
        // stay alike.
        Table invoices = new Table("Invoices", 12);
        invoices.Fields.put("ID", new Field(true, "ID", "int", -1, -1));
        invoices.Fields.put("Date", new Field("Date", "datetime"));
        invoices.Fields.put("Firm", new Field("Firm", "nchar", 32));
        invoices.Fields.put("Client", new Field("Client", "nchar", 32));
        invoices.Fields.put("Contract", new Field("Contract", "nchar", 32));
        invoices.Fields.put("PriceType", new Field("PriceType", "nchar", 32));
        invoices.Fields.put("Sum", new Field("Sum", "money"));
        invoices.Fields.put("SelfDeliv", new Field("SelfDeliv", "bit"));
        invoices.Fields.put("Comment", new Field("Comment", "nvarchar", 100));
        invoices.Fields.put("Sent", new Field("Sent", "bit"));
        invoices.Fields.put("Printed", new Field("Printed", "bit"));
        invoices.Fields.put("Passable", new Field("Passable", "bit"));
        invoices.Fields.put("PKOSum", new Field("PKOSum", "money"));
        invoices.Fields.put("Delivery", new Field("Delivery", "datetime"));
        invoices.Fields.put("Discount", new Field("Discount", "nchar", 32));
        invoices.Fields.put("Form", new Field("Form", "nvarchar", 50));
        invoices.Fields.put("FormAnswer", new Field("FormAnswer", "text"));
        invoices.Fields.put("Requisites", new Field("Requisites", "text"));
        // Every table here with an int ID (Invoices, Orders, ReceiptInvoices, PKOs, Ankets,
        // NewClients, TaskReports, Inventories) carries Sent, BackgroundSend, SentMessage and
        // DateFirstSave.
        invoices.Fields.put("BackgroundSend", new Field("BackgroundSend", "bit"));
        invoices.Fields.put("SentMessage", new Field("SentMessage", "text"));
        invoices.Fields.put("DateFirstSave", new Field("DateFirstSave", "datetime"));
        Tables.put(invoices.Name, invoices);

        // InvoiceTables holds the lines of an invoice. Doc is int, the same type as Invoices.ID,
        // and the key (Doc, Good) lets each good appear at most once per document. A second
        // quantity of the same good has to go into the existing row.
        Table invoiceTables = new Table("InvoiceTables", 13);
        invoiceTables.Constraint = "PK_InvoiceGood PRIMARY KEY (Doc,Good)";
        invoiceTables.Fields.put("Doc", new Field("Doc", "int"));
        invoiceTables.Fields.put("Good", new Field("Good", "nchar", 32));
        invoiceTables.Fields.put("Count", new Field("Count", "money"));
        invoiceTables.Fields.put("Unit", new Field("Unit", "nchar", 32));
        invoiceTables.Fields.put("Coef", new Field("Coef", "money"));
        invoiceTables.Fields.put("BasePrice", new Field("BasePrice", "money"));
        invoiceTables.Fields.put("Sum", new Field("Sum", "money"));
        // ClientRest is decimal with no length given. The other amount columns in the line tables
        // are money.
        invoiceTables.Fields.put("ClientRest", new Field("ClientRest", "decimal"));
        invoiceTables.Fields.put("Form", new Field("Form", "nvarchar", 50));
        invoiceTables.Fields.put("FormAnswer", new Field("FormAnswer", "text"));
        invoiceTables.Fields.put("Bonus", new Field("Bonus", "money"));
        invoiceTables.Fields.put("Facing", new Field("Facing", "money"));
        invoiceTables.Fields.put("Requisites", new Field("Requisites", "text"));
        Tables.put(invoiceTables.Name, invoiceTables);

        // Orders repeats the Invoices column list exactly, down to the order of the puts.
        Table orders = new Table("Orders", 14);
        orders.Fields.put("ID", new Field(true, "ID", "int", -1, -1));
        orders.Fields.put("Date", new Field("Date", "datetime"));
        orders.Fields.put("Firm", new Field("Firm", "nchar", 32));
        orders.Fields.put("Client", new Field("Client", "nchar", 32));
        orders.Fields.put("Contract", new Field("Contract", "nchar", 32));
        orders.Fields.put("PriceType", new Field("PriceType", "nchar", 32));
        orders.Fields.put("Sum", new Field("Sum", "money"));
        orders.Fields.put("SelfDeliv", new Field("SelfDeliv", "bit"));
        orders.Fields.put("Comment", new Field("Comment", "nvarchar", 100));
        orders.Fields.put("Sent", new Field("Sent", "bit"));
        orders.Fields.put("Printed", new Field("Printed", "bit"));
        orders.Fields.put("Passable", new Field("Passable", "bit"));
        orders.Fields.put("PKOSum", new Field("PKOSum", "money"));
        orders.Fields.put("Delivery", new Field("Delivery", "datetime"));
        orders.Fields.put("Discount", new Field("Discount", "nchar", 32));
        orders.Fields.put("Form", new Field("Form", "nvarchar", 50));
        orders.Fields.put("FormAnswer", new Field("FormAnswer", "text"));
        orders.Fields.put("Requisites", new Field("Requisites", "text"));
        orders.Fields.put("BackgroundSend", new Field("BackgroundSend", "bit"));
        orders.Fields.put("SentMessage", new Field("SentMessage", "text"));
        orders.Fields.put("DateFirstSave", new Field("DateFirstSave", "datetime"));
        Tables.put(orders.Name, orders);

        // OrderTables repeats the 13 columns of InvoiceTables and its (Doc, Good) key, under its
        // own constraint name PK_OrderGood.
        Table orderTables = new Table("OrderTables", 15);
        orderTables.Constraint = "PK_OrderGood PRIMARY KEY (Doc,Good)";
        orderTables.Fields.put("Doc", new Field("Doc", "int"));
        orderTables.Fields.put("Good", new Field("Good", "nchar", 32));
        orderTables.Fields.put("Count", new Field("Count", "money"));
        orderTables.Fields.put("Unit", new Field("Unit", "nchar", 32));
        orderTables.Fields.put("Coef", new Field("Coef", "money"));
        orderTables.Fields.put("BasePrice", new Field("BasePrice", "money"));
        orderTables.Fields.put("Sum", new Field("Sum", "money"));
        orderTables.Fields.put("ClientRest", new Field("ClientRest", "decimal"));
        orderTables.Fields.put("Form", new Field("Form", "nvarchar", 50));
        orderTables.Fields.put("FormAnswer", new Field("FormAnswer", "text"));
        orderTables.Fields.put("Bonus", new Field("Bonus", "money"));
        orderTables.Fields.put("Facing", new Field("Facing", "money"));
        orderTables.Fields.put("Requisites", new Field("Requisites", "text"));
        Tables.put(orderTables.Name, orderTables);

        // ReceiptInvoices has the Invoices columns minus SelfDeliv, PKOSum and Delivery, leaving
        // 18. Discount is put earlier in the list than in Invoices.
        Table receiptInvoices = new Table("ReceiptInvoices", 16);
        receiptInvoices.Fields.put("ID", new Field(true, "ID", "int", -1, -1));
        receiptInvoices.Fields.put("Date", new Field("Date", "datetime"));
        receiptInvoices.Fields.put("Firm", new Field("Firm", "nchar", 32));
        receiptInvoices.Fields.put("Client", new Field("Client", "nchar", 32));
        receiptInvoices.Fields.put("Contract", new Field("Contract", "nchar", 32));
        receiptInvoices.Fields.put("PriceType", new Field("PriceType", "nchar", 32));
        receiptInvoices.Fields.put("Discount", new Field("Discount", "nchar", 32));
        receiptInvoices.Fields.put("Sum", new Field("Sum", "money"));
        receiptInvoices.Fields.put("Comment", new Field("Comment", "nvarchar", 100));
        receiptInvoices.Fields.put("Sent", new Field("Sent", "bit"));
        receiptInvoices.Fields.put("Printed", new Field("Printed", "bit"));
        receiptInvoices.Fields.put("Passable", new Field("Passable", "bit"));
        receiptInvoices.Fields.put("Form", new Field("Form", "nvarchar", 50));
        receiptInvoices.Fields.put("FormAnswer", new Field("FormAnswer", "text"));
        receiptInvoices.Fields.put("Requisites", new Field("Requisites", "text"));
        receiptInvoices.Fields.put("BackgroundSend", new Field("BackgroundSend", "bit"));
        receiptInvoices.Fields.put("SentMessage", new Field("SentMessage", "text"));
        receiptInvoices.Fields.put("DateFirstSave", new Field("DateFirstSave", "datetime"));
        Tables.put(receiptInvoices.Name, receiptInvoices);

        // ReceiptInvoiceTables has the InvoiceTables columns minus ClientRest and Facing, leaving
        // 11. It keeps the (Doc, Good) key.
        Table receiptInvoiceTables = new Table("ReceiptInvoiceTables", 17);
        receiptInvoiceTables.Constraint = "PK_ReceiptInvoiceGood PRIMARY KEY (Doc,Good)";
        receiptInvoiceTables.Fields.put("Doc", new Field("Doc", "int"));
        receiptInvoiceTables.Fields.put("Good", new Field("Good", "nchar", 32));
        receiptInvoiceTables.Fields.put("Count", new Field("Count", "money"));
        receiptInvoiceTables.Fields.put("Bonus", new Field("Bonus", "money"));
        receiptInvoiceTables.Fields.put("Unit", new Field("Unit", "nchar", 32));
        receiptInvoiceTables.Fields.put("Coef", new Field("Coef", "money"));
        receiptInvoiceTables.Fields.put("BasePrice", new Field("BasePrice", "money"));
        receiptInvoiceTables.Fields.put("Sum", new Field("Sum", "money"));
        receiptInvoiceTables.Fields.put("Form", new Field("Form", "nvarchar", 50));
        receiptInvoiceTables.Fields.put("FormAnswer", new Field("FormAnswer", "text"));
        receiptInvoiceTables.Fields.put("Requisites", new Field("Requisites", "text"));
        Tables.put(receiptInvoiceTables.Name, receiptInvoiceTables);

        // PKOs has no line table. Its reason is a single DocReason text column, and its amount is
        // Sum (money). Invoices and Orders carry a separate PKOSum column.
        Table pkos = new Table("PKOs", 18);
        pkos.Fields.put("ID", new Field(true, "ID", "int", -1, -1));
        pkos.Fields.put("Date", new Field("Date", "datetime"));
        pkos.Fields.put("Firm", new Field("Firm", "nchar", 32));
        pkos.Fields.put("Client", new Field("Client", "nchar", 32));
        pkos.Fields.put("Contract", new Field("Contract", "nchar", 32));
        // DocReason is text while DocReasons.ID is varchar 65. The table holding these rows also
        // keys them by firm, client, contract and table number.
        pkos.Fields.put("DocReason", new Field("DocReason", "text"));
        pkos.Fields.put("Sum", new Field("Sum", "money"));
        pkos.Fields.put("Comment", new Field("Comment", "nvarchar", 100));
        pkos.Fields.put("Sent", new Field("Sent", "bit"));
        pkos.Fields.put("Printed", new Field("Printed", "bit"));
        pkos.Fields.put("Passable", new Field("Passable", "bit"));
        pkos.Fields.put("Requisites", new Field("Requisites", "text"));
        pkos.Fields.put("BackgroundSend", new Field("BackgroundSend", "bit"));
        pkos.Fields.put("SentMessage", new Field("SentMessage", "text"));
        pkos.Fields.put("DateFirstSave", new Field("DateFirstSave", "datetime"));
        Tables.put(pkos.Name, pkos);

        // Ankets declares Form as nvarchar 32, where the other document tables use nvarchar 50. It
        // has no Printed or Passable column.
        Table ankets = new Table("Ankets", 19);
        ankets.Fields.put("ID", new Field(true, "ID", "int", -1, -1));
        ankets.Fields.put("Date", new Field("Date", "datetime"));
        // A Form name longer than 32 characters fits the other tables' Form columns but not this
        // one.
        ankets.Fields.put("Form", new Field("Form", "nvarchar", 32));
        ankets.Fields.put("FormAnswer", new Field("FormAnswer", "text"));
        ankets.Fields.put("Firm", new Field("Firm", "nchar", 32));
        ankets.Fields.put("Client", new Field("Client", "nchar", 32));
        ankets.Fields.put("Contract", new Field("Contract", "nchar", 32));
        ankets.Fields.put("Comment", new Field("Comment", "nvarchar", 100));
        ankets.Fields.put("Sent", new Field("Sent", "bit"));
        ankets.Fields.put("Requisites", new Field("Requisites", "text"));
        ankets.Fields.put("BackgroundSend", new Field("BackgroundSend", "bit"));
        ankets.Fields.put("SentMessage", new Field("SentMessage", "text"));
        ankets.Fields.put("DateFirstSave", new Field("DateFirstSave", "datetime"));
        Tables.put(ankets.Name, ankets);

        // Reports takes number 21; 20 is unused. Its ID is neither flagged true nor named in a
        // Constraint string, unlike most other nchar 32 ID columns.
        Table reports = new Table("Reports", 21);
        reports.Fields.put("ID", new Field("ID", "nchar", 32));
        reports.Fields.put("DESCR", new Field("DESCR", "nvarchar", 40));
        reports.Fields.put("LOADR", new Field("LOADR", "bit"));
        reports.Fields.put("PERIODR", new Field("PERIODR", "bit"));
        reports.Fields.put("UseClient", new Field("UseClient", "bit"));
        reports.Fields.put("UseContract", new Field("UseContract", "bit"));
        reports.Fields.put("UseGood", new Field("UseGood", "bit"));
        Tables.put(reports.Name, reports);


        // ClientsGPS holds only a client-width nchar 32 ID and the same double coordinates that
        // Clients declares.
        Table clientsGps = new Table("ClientsGPS", 22);
        clientsGps.Fields.put("ID", new Field(true, "ID", "nchar", 32, -1));
        clientsGps.Fields.put("Latitude", new Field("Latitude", "double"));
        clientsGps.Fields.put("Longitude", new Field("Longitude", "double"));
        Tables.put(clientsGps.Name, clientsGps);

        // Routes has no ID, key or index. Each row pairs a Client with an int WeekDay and an int
        // Sequence.
        Table routes = new Table("Routes", 23);
        routes.Fields.put("Client", new Field("Client", "nchar", 32));
        routes.Fields.put("WeekDay", new Field("WeekDay", "int"));
        routes.Fields.put("Sequence", new Field("Sequence", "int"));
        Tables.put(routes.Name, routes);

        // Properties stores values against any row of any table, located by PropertyID, the int
        // TableID and ObjectID. The single index covers all three in that order, so lookups that
        // give PropertyID first can use it.
        Table properties = new Table("Properties", 24);
        properties.Fields.put("PropertyID", new Field("PropertyID", "nchar", 32));
        properties.Fields.put("TableID", new Field("TableID", "int"));
        properties.Fields.put("ObjectID", new Field("ObjectID", "nchar", 32));
        properties.Fields.put("Value", new Field("Value", "nvarchar", 500));
        properties.Index.add("PTO ON Properties(PropertyID,TableID,ObjectID)");
        Tables.put(properties.Name, properties);

        // SalesHelp must be built after Clients and Goods are in Tables. Its key column lengths
        // are read from their ID fields, not written as numbers. For example, Clients.ID was
        // created with length 32, so Client becomes nchar 32. If this block moved above either
        // put, Tables.get would find no entry and the chained call would fail.
        Table salesHelp = new Table("SalesHelp", 25);
        salesHelp.Constraint = "PK_ClientGood PRIMARY KEY (Client,Good)";
        salesHelp.Fields.put("Client", new Field("Client", "nchar", Tables.get("Clients").Fields.get("ID").Length));
        salesHelp.Fields.put("Good", new Field("Good", "nchar", Tables.get("Goods").Fields.get("ID").Length));
        salesHelp.Fields.put("SalesPlan", new Field("SalesPlan", "nchar", 50));
        salesHelp.Fields.put("SalesHistory", new Field("SalesHistory", "nchar", 50));
        Tables.put(salesHelp.Name, salesHelp);

        // Messages uses the same TableID and ObjectID pair as Properties to attach a message to a
        // row. ActualDate is the only column typed date rather than datetime.
        Table messages = new Table("Messages", 26);
        messages.Fields.put("ID", new Field(true, "ID", "nchar", 32, -1));
        messages.Fields.put("DateTime", new Field("DateTime", "datetime"));
        messages.Fields.put("Author", new Field("Author", "nchar", 50));
        messages.Fields.put("TableID", new Field("TableID", "int"));
        messages.Fields.put("ObjectID", new Field("ObjectID", "nchar", 32));
        messages.Fields.put("Theme", new Field("Theme", "nchar", 25));
        messages.Fields.put("Body", new Field("Body", "nvarchar", 250));
        messages.Fields.put("ActualDate", new Field("ActualDate", "date"));
        messages.Fields.put("Status", new Field("Status", "int"));
        messages.Fields.put("ToDo", new Field("ToDo", "bit"));
        Tables.put(messages.Name, messages);

        // Settings uses a wider nchar 50 ID, since its IDs are setting names rather than
        // 32-character references.
        Table settings = new Table("Settings", 27);
        settings.Fields.put("ID", new Field(true, "ID", "nchar", 50, -1));
        settings.Fields.put("Value", new Field("Value", "nvarchar", 100));
        Tables.put(settings.Name, settings);

        // Forms keys its ntext Body by a flagged nvarchar 50 ID. PrnForms also stores ntext Body,
        // but its rows have no ID column.
        Table forms = new Table("Forms", 28);
        forms.Fields.put("ID", new Field(true, "ID", "nvarchar", 50, -1));
        forms.Fields.put("Body", new Field("Body", "ntext"));
        Tables.put(forms.Name, forms);

        // NewClients is a document with an int ID. It has a separate nchar 32 Client column and
        // its own copies of the name, tax and address columns. Most of these are nvarchar, and
        // some lengths differ from Clients, for example Address 150 here versus 100 there.
        Table newClients = new Table("NewClients", 29);
        newClients.Fields.put("ID", new Field(true, "ID", "int", -1, -1));
        newClients.Fields.put("Client", new Field("Client", "nchar", 32));
        newClients.Fields.put("Date", new Field("Date", "datetime"));
        newClients.Fields.put("DESCR", new Field("DESCR", "nvarchar", 100));

        newClients.Fields.put("OfficialName", new Field("OfficialName", "nvarchar", 150));
        newClients.Fields.put("INN", new Field("INN", "nvarchar", 20));
        newClients.Fields.put("KPP", new Field("KPP", "nvarchar", 20));
        newClients.Fields.put("OKPO", new Field("OKPO", "nvarchar", 10));
        newClients.Fields.put("IsOrganization", new Field("IsOrganization", "bit"));
        newClients.Fields.put("IsBuyer", new Field("IsBuyer", "bit"));
        newClients.Fields.put("IsSeller", new Field("IsSeller", "bit"));

        newClients.Fields.put("Address", new Field("Address", "nvarchar", 150));
        newClients.Fields.put("OfficialAddress", new Field("OfficialAddress", "nvarchar", 150));
        newClients.Fields.put("ContactPerson", new Field("ContactPerson", "nvarchar", 100));
        newClients.Fields.put("Phone", new Field("Phone", "nvarchar", 100));
        newClients.Fields.put("Email", new Field("Email", "nvarchar", 50));
        // These coordinates are money, while Clients and ClientsGPS store them as double. Copying
        // between them crosses two numeric types.
        newClients.Fields.put("Latitude", new Field("Latitude", "money"));
        newClients.Fields.put("Longitude", new Field("Longitude", "money"));

        newClients.Fields.put("Form", new Field("Form", "nvarchar", 50));
        newClients.Fields.put("Comment", new Field("Comment", "nvarchar", 200));
        newClients.Fields.put("Sent", new Field("Sent", "bit"));
        newClients.Fields.put("DateFirstSave", new Field("DateFirstSave", "datetime"));
        // Account, BIK, CorrAccount, BankName and BankTown appear only in this table. BIK is the
        // shortest, at nvarchar 9.
        newClients.Fields.put("Account", new Field("Account", "nvarchar", 20));
        newClients.Fields.put("BIK", new Field("BIK", "nvarchar", 9));
        newClients.Fields.put("CorrAccount", new Field("CorrAccount", "nvarchar", 20));
        newClients.Fields.put("BankName", new Field("BankName", "nvarchar", 100));
        newClients.Fields.put("BankTown", new Field("BankTown", "nvarchar", 50));
        newClients.Fields.put("Requisites", new Field("Requisites", "text"));
        newClients.Fields.put("BackgroundSend", new Field("BackgroundSend", "bit"));
        newClients.Fields.put("SentMessage", new Field("SentMessage", "text"));

        Tables.put(newClients.Name, newClients);

        // ClientSegments has the same columns as GoodGroups but adds no index.
        Table clientSegments = new Table("ClientSegments", 30);
        clientSegments.Fields.put("ID", new Field(true, "ID", "nchar", 32, -1));
        clientSegments.Fields.put("Sort", new Field("Sort", "int"));
        clientSegments.Fields.put("DESCR", new Field("DESCR", "nvarchar", 50));
        clientSegments.Fields.put("PARENT", new Field("PARENT", "nchar", 32));
        Tables.put(clientSegments.Name, clientSegments);

        // ClientSegmentAssign links a Client to a Segment, both nchar 32. The only index is on
        // Client, which suits lookups of a client's segments.
        Table clientSegmentAssign = new Table("ClientSegmentAssign", 31);
        clientSegmentAssign.Fields.put("Client", new Field("Client", "nchar", 32));
        clientSegmentAssign.Fields.put("Segment", new Field("Segment", "nchar", 32));
        clientSegmentAssign.Index.add("CSAClient ON ClientSegmentAssign(Client)");
        Tables.put(clientSegmentAssign.Name, clientSegmentAssign);

        // Requisites describes extra fields. Each row names a table by int TableID and a field by
        // nchar 32 FieldID, with an int DataType. Its DESCR is nchar 50, where most tables use
        // nvarchar.
        Table requisites = new Table("Requisites", 32);
        requisites.Fields.put("ID", new Field(true, "ID", "nchar", 32, -1));
        requisites.Fields.put("DESCR", new Field("DESCR", "nchar", 50));
        requisites.Fields.put("TableID", new Field("TableID", "int", 50));
        requisites.Fields.put("FieldID", new Field("FieldID", "nchar", 32));
        requisites.Fields.put("DataType", new Field("DataType", "int"));
        Tables.put(requisites.Name, requisites);

        // ReqValues rows point to a requisite through Requisite, nchar 32 like Requisites.ID.
        // DESCR can hold up to 500 characters.
        Table reqValues = new Table("ReqValues", 33);
        reqValues.Fields.put("ID", new Field("ID", "nchar", 32));
        reqValues.Fields.put("Requisite", new Field("Requisite", "nchar", 32));
        reqValues.Fields.put("Link", new Field("Link", "nchar", 32));
        reqValues.Fields.put("DESCR", new Field("DESCR", "nvarchar", 500));
        Tables.put(reqValues.Name, reqValues);

        // Tasks is keyed by (ID, Date). Date and EndDate are nvarchar 20 rather than datetime, so
        // the key compares stored text, and two spellings of the same moment would count as
        // different rows.
        Table tasks = new Table("Tasks", 34);
        tasks.Constraint = "PK_IDDate PRIMARY KEY (ID,Date)";
        tasks.Fields.put("ID", new Field("ID", "nchar", 32));
        tasks.Fields.put("Type", new Field("Type", "int"));
        tasks.Fields.put("Extra", new Field("Extra", "nvarchar", 50));
        tasks.Fields.put("Date", new Field("Date", "nvarchar", 20));
        tasks.Fields.put("Client", new Field("Client", "nchar", 32));
        tasks.Fields.put("DESCR", new Field("DESCR", "text"));
        tasks.Fields.put("Color", new Field("Color", "int"));
        tasks.Fields.put("EndDate", new Field("EndDate", "nvarchar", 20));
        Tables.put(tasks.Name, tasks);

        // TaskReports refers to a task through Task, nchar 32 like Tasks.ID. Status is a bit here,
        // while Messages.Status is int.
        Table taskReports = new Table("TaskReports", 35);
        taskReports.Fields.put("ID", new Field(true, "ID", "int", -1, -1));
        taskReports.Fields.put("Date", new Field("Date", "datetime"));
        taskReports.Fields.put("Task", new Field("Task", "nchar", 32));
        taskReports.Fields.put("Client", new Field("Client", "nchar", 32));
        taskReports.Fields.put("Status", new Field("Status", "bit"));
        taskReports.Fields.put("Report", new Field("Report", "nvarchar", 500));
        taskReports.Fields.put("Sent", new Field("Sent", "bit"));

        taskReports.Fields.put("BackgroundSend", new Field("BackgroundSend", "bit"));
        taskReports.Fields.put("SentMessage", new Field("SentMessage", "text"));
        taskReports.Fields.put("DateFirstSave", new Field("DateFirstSave", "datetime"));

        Tables.put(taskReports.Name, taskReports);

        // TaskReportPhotos links to a report through Doc, int like TaskReports.ID. It has no key
        // or index, and each photo path carries its own Sent flag.
        Table taskReportPhotos = new Table("TaskReportPhotos", 36);
        taskReportPhotos.Fields.put("Doc", new Field("Doc", "int"));
        taskReportPhotos.Fields.put("Photo", new Field("Photo", "nvarchar", 250));
        taskReportPhotos.Fields.put("Sent", new Field("Sent", "bit"));
        Tables.put(taskReportPhotos.Name, taskReportPhotos);

        // Inventories refers to a storage through Storage, nchar 32, while Storages.ID is declared
        // nvarchar 32.
        Table inventories = new Table("Inventories", 37);
        inventories.Fields.put("ID", new Field(true, "ID", "int", -1, -1));
        inventories.Fields.put("Date", new Field("Date", "datetime"));
        inventories.Fields.put("Firm", new Field("Firm", "nchar", 32));
        inventories.Fields.put("Client", new Field("Client", "nchar", 32));
        inventories.Fields.put("Storage", new Field("Storage", "nchar", 32));
        inventories.Fields.put("PriceType", new Field("PriceType", "nchar", 32));
        inventories.Fields.put("Comment", new Field("Comment", "nvarchar", 100));
        inventories.Fields.put("Sent", new Field("Sent", "bit"));
        inventories.Fields.put("Printed", new Field("Printed", "bit"));
        inventories.Fields.put("Form", new Field("Form", "nvarchar", 50));
        inventories.Fields.put("FormAnswer", new Field("FormAnswer", "text"));
        inventories.Fields.put("Requisites", new Field("Requisites", "text"));
        inventories.Fields.put("BackgroundSend", new Field("BackgroundSend", "bit"));
        inventories.Fields.put("SentMessage", new Field("SentMessage", "text"));
        inventories.Fields.put("DateFirstSave", new Field("DateFirstSave", "datetime"));
        Tables.put(inventories.Name, inventories);

        // InventoryTables keeps one line per (Doc, Good) and stores a single Price. Invoice and
        // order lines split the amount into BasePrice and Sum instead.
        Table inventoryTables = new Table("InventoryTables", 38);
        inventoryTables.Constraint = "PK_InventoryGood PRIMARY KEY (Doc,Good)";
        inventoryTables.Fields.put("Doc", new Field("Doc", "int"));
        inventoryTables.Fields.put("Good", new Field("Good", "nchar", 32));
        inventoryTables.Fields.put("Count", new Field("Count", "money"));
        inventoryTables.Fields.put("Unit", new Field("Unit", "nchar", 32));
        inventoryTables.Fields.put("Coef", new Field("Coef", "money"));
        inventoryTables.Fields.put("Price", new Field("Price", "money"));
        inventoryTables.Fields.put("Form", new Field("Form", "nvarchar", 50));
        inventoryTables.Fields.put("FormAnswer", new Field("FormAnswer", "text"));
        inventoryTables.Fields.put("Requisites", new Field("Requisites", "text"));
        Tables.put(inventoryTables.Name, inventoryTables);

        // Storages is one of two tables, with Forms, whose flagged ID is nvarchar rather than
        // nchar.
        Table storages = new Table("Storages", 39);
        storages.Fields.put("ID", new Field(true, "ID", "nvarchar", 32, -1));
        storages.Fields.put("Sort", new Field("Sort", "int"));
        storages.Fields.put("DESCR", new Field("DESCR", "nvarchar", 50));
        Tables.put(storages.Name, storages);

        // PrnForms has no ID column. Rows carry a DESCR, an int ObjectId and an ntext Body.
        Table prnForms = new Table("PrnForms",40);
        prnForms.Fields.put("DESCR", new Field("DESCR", "nvarchar", 30));
        prnForms.Fields.put("ObjectId", new Field("ObjectId", "int"));
        prnForms.Fields.put("Body", new Field("Body", "ntext"));
        Tables.put(prnForms.Name, prnForms);

        // DocReasons has the widest key here, five columns: (Firm, Client, Contract, ID, TableID).
        // Its ID is varchar 65, the only varchar column in the schema and wider than the usual 32.
        // The same ID may therefore repeat across firms, clients, contracts or table numbers.
        Table docReasons = new Table("DocReasons",41);
        docReasons.Constraint = "PK_DocReasonsPK PRIMARY KEY (Firm,Client,Contract,ID,TableID)";
        docReasons.Fields.put("ID", new Field("ID", "varchar", 65));
        docReasons.Fields.put("TableID", new Field("TableID", "int"));
        docReasons.Fields.put("DESCR", new Field("DESCR", "nvarchar", 50));
        docReasons.Fields.put("Firm", new Field("Firm", "nchar", 32));
        docReasons.Fields.put("Client", new Field("Client", "nchar", 32));
        docReasons.Fields.put("Contract", new Field("Contract", "nchar", 32));
        docReasons.Fields.put("Info", new Field("Info", "nvarchar", 50));
        docReasons.Fields.put("Sum", new Field("Sum", "money"));
        docReasons.Fields.put("Extra", new Field("Extra", "text"));
        docReasons.Fields.put("Sort", new Field("Sort", "int"));
        Tables.put(docReasons.Name, docReasons);
    }

}
