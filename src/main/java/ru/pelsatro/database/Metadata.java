/*
 * Describes database tables in code: the constructor builds each Table with a name and a number,
 * fills its Fields with column definitions (name, SQL type name, optional length and extra
 * arguments), adds index and key constraint text where needed, and registers the table in the
 * inherited Tables map. Reference tables such as Firms, Clients and Goods come first, then
 * document headers with int IDs and their line tables, then stock movement, label and status
 * tables. Order matters where a later entry reads an earlier one, as SalesHelp does when it takes
 * column lengths from Clients and Goods.
 */
package ru.pelsatro.database;

/**
 * Структура БД
 */
public class Metadata extends ru.drarilix.multiversion.database.Metadata {

    /**
     * Конструктор
     */
    public Metadata() {



        // Each table is built with its name and a number, then stored in Tables under that name.
        // The name given to the Table, the Tables key and any table name inside index or
        // constraint text must all be the same string. The numbers here skip 5.
        Table Firms = new Table("Firms", 0);
        // The key passed to Fields.put repeats the name given to the Field. Every entry in this
        // class keeps the two equal, and any rename has to change both.
        Firms.Fields.put("ID", new Field(true, "ID", "nchar", 32, -1));
        // DESCR lengths differ by table: 50 here and in Clients, Contracts, GoodGroups, Agents,
        // ClientSegments, Storages and DocReasons, but 100 in Goods and NewClients, 25 in
        // Discounts and PriceTypes, 40 in Reports, 30 in PrnForms, 10 in Units and 500 in
        // ReqValues, while Requisites declares it as nchar 50.
        Firms.Fields.put("DESCR", new Field("DESCR", "nvarchar", 50));
        // Sort carries no index here; among the tables with a Sort column only Clients, GoodGroups
        // and Goods add one.
        Firms.Fields.put("Sort", new Field("Sort", "int"));
        // UseVAT is bit, while Goods.VATValue is float, the only float column in this constructor.
        Firms.Fields.put("UseVAT", new Field("UseVAT", "bit"));
        // OfficialName, PaymentReq, OfficialAddress, INN, KPP and OKPO each have a Gruz
        // counterpart below with the same type and length (150, 200, 100, 20, 20 and 10), so a
        // value fits either column; changing one length alone breaks that match.
        Firms.Fields.put("OfficialName", new Field("OfficialName", "nvarchar", 150));
        Firms.Fields.put("PaymentReq", new Field("PaymentReq", "nvarchar", 200));
        Firms.Fields.put("OfficialAddress", new Field("OfficialAddress", "nvarchar", 100));
        // INN and KPP are nchar 20 here and in Clients but nvarchar 20 in NewClients; OKPO is 10
        // characters in all three tables, nchar in the first two.
        Firms.Fields.put("INN", new Field("INN", "nchar", 20));
        Firms.Fields.put("KPP", new Field("KPP", "nchar", 20));
        Firms.Fields.put("RegistrationCert", new Field("RegistrationCert", "nvarchar", 50));
        Firms.Fields.put("Rukovod", new Field("Rukovod", "nvarchar", 50));
        Firms.Fields.put("Predprin", new Field("Predprin", "nvarchar", 50));
        Firms.Fields.put("Bookkeeper", new Field("Bookkeeper", "nvarchar", 50));
        Firms.Fields.put("OKPO", new Field("OKPO", "nchar", 10));
        Firms.Fields.put("GruzOfficialName", new Field("GruzOfficialName", "nvarchar", 150));
        Firms.Fields.put("GruzPaymentReq", new Field("GruzPaymentReq", "nvarchar", 200));
        Firms.Fields.put("GruzOfficialAddress", new Field("GruzOfficialAddress", "nvarchar", 100));
        Firms.Fields.put("GruzINN", new Field("GruzINN", "nchar", 20));
        Firms.Fields.put("GruzKPP", new Field("GruzKPP", "nchar", 20));
        Firms.Fields.put("GruzOKPO", new Field("GruzOKPO", "nchar", 10));

        // Колонки, добавленные к 5.4 (их же добавляет DatabaseUpdater).
        Firms.Fields.put("Prefix", new Field("Prefix", "nchar", 3));

        // The key is taken from Firms.Name rather than typed again, so it equals the name given to
        // the Table; Tables.get("Clients") and Tables.get("Goods") further down depend on that
        // same pairing for the tables they read.
        Tables.put(Firms.Name, Firms);



        // Clients has number 1 and Firms has number 0. The numbers follow the order in which the
        // tables are registered, except for the gaps noted above.
        Table Clients = new Table("Clients", 1);
        // Client columns elsewhere, as in Contracts, Invoices, Routes and NewClients, use this
        // same nchar 32 type, and SalesHelp copies the length of this field directly from it.
        Clients.Fields.put("ID", new Field(true, "ID", "nchar", 32, -1));
        Clients.Fields.put("Sort", new Field("Sort", "int"));
        Clients.Fields.put("DESCR", new Field("DESCR", "nvarchar", 50));
        // PARENT has the same nchar 32 type as ID, and IsGroup sits beside it in Clients.
        Clients.Fields.put("PARENT", new Field("PARENT", "nchar", 32));
        Clients.Fields.put("IsGroup", new Field("IsGroup", "bit"));
        // Address is nvarchar 100 here but 150 in NewClients, so an address entered there can
        // exceed the length declared for this column.
        Clients.Fields.put("Address", new Field("Address", "nvarchar", 100));
        // Debt is stored as nvarchar 45 text, not as a money amount. Contracts uses the same type
        // for its Debt column.
        Clients.Fields.put("Debt", new Field("Debt", "nvarchar", 45));
        // PriceType and Discount are nchar 32, the type of the PriceTypes and Discounts IDs;
        // Contracts, Invoices, Orders and ReceiptInvoices declare the same pair with the same
        // types.
        Clients.Fields.put("PriceType", new Field("PriceType", "nchar", 32));
        Clients.Fields.put("Comment", new Field("Comment", "nvarchar", 100));
        Clients.Fields.put("OfficialName", new Field("OfficialName", "nvarchar", 150));
        Clients.Fields.put("Gruzopoluch", new Field("Gruzopoluch", "nvarchar", 150));
        Clients.Fields.put("PaymentReq", new Field("PaymentReq", "nvarchar", 200));
        Clients.Fields.put("OfficialAddress", new Field("OfficialAddress", "nvarchar", 100));
        Clients.Fields.put("INN", new Field("INN", "nchar", 20));
        Clients.Fields.put("KPP", new Field("KPP", "nchar", 20));
        // Color is int here as in Goods, Tasks and DocColumns; only the DocColumns color gets a
        // fallback of 0xFFFFFF when DbModel.loadCellInfo reads a NULL.
        Clients.Fields.put("Color", new Field("Color", "int"));
        Clients.Fields.put("Label", new Field("Label", "bit"));
        Clients.Fields.put("Discount", new Field("Discount", "nchar", 32));
        // Firm is nchar 32, the type of the Firms ID; Contracts and the document headers declare
        // Firm the same way, and GoodRests and GoodActions pair it with Storage.
        Clients.Fields.put("Firm", new Field("Firm", "nchar", 32));
        Clients.Fields.put("PriceTypeNotEditable", new Field("PriceTypeNotEditable", "bit"));
        Clients.Fields.put("DiscountNotEditable", new Field("DiscountNotEditable", "bit"));
        // Phone is nchar 60 here and nvarchar 100 in NewClients.
        Clients.Fields.put("Phone", new Field("Phone", "nchar", 60));
        Clients.Fields.put("OKPO", new Field("OKPO", "nchar", 10));
        Clients.Fields.put("Form", new Field("Form", "nvarchar", 50));
        Clients.Fields.put("Latitude", new Field("Latitude", "double"));
        Clients.Fields.put("Longitude", new Field("Longitude", "double"));
        // Extra is nvarchar 150 here and in Goods, but 50 in Tasks and text in DocReasons;
        // LongDescr below is text in both Clients and Goods.
        Clients.Fields.put("Extra", new Field("Extra", "nvarchar", 150));
        Clients.Fields.put("LongDescr", new Field("LongDescr", "text"));
        // The index text starts with the index name and names the Sort column. It must change
        // whenever the table or column is renamed.
        Clients.Index.add("ClientsSort ON Clients(Sort)");

        // Колонки, добавленные к 5.4 (их же добавляет DatabaseUpdater).
        Clients.Fields.put("Email", new Field("Email", "nvarchar", 50));
        // DatabaseModel.clientsStaticPhotos reads this column with SELECT DISTINCT, skipping NULL
        // and empty values, trimming the rest and dropping any that become empty: rows holding
        // "a.jpg", "a.jpg", NULL, "" and "  " yield the single name "a.jpg". If the column is
        // absent, the query error is logged and an empty list comes back.
        Clients.Fields.put("Picture", new Field("Picture", "nvarchar", 100));
        Clients.Fields.put("GruzAddress", new Field("GruzAddress", "nvarchar", 100));
        // The Gruz columns of Clients match the lengths of its own OfficialAddress and PaymentReq,
        // 100 and 200, while Gruzopoluch matches OfficialName at 150 and GruzAddress matches
        // Address at 100.
        Clients.Fields.put("GruzOfficialAddress", new Field("GruzOfficialAddress", "nvarchar", 100));
        Clients.Fields.put("GruzPaymentReq", new Field("GruzPaymentReq", "nvarchar", 200));
        Clients.Fields.put("IsEndCustomer", new Field("IsEndCustomer", "int"));

        Tables.put(Clients.Name, Clients);




        // No table in this constructor that sets a Constraint also builds a field with the leading
        // true argument, and Contracts follows that pattern: its ID is plain nchar 32.
        Table Contracts = new Table("Contracts", 2);
        // Client, ID and Firm form the key, so the same contract ID may appear under different
        // clients or firms. It must be unique only within one client and firm pair. The names in
        // this text must match the keys put into Fields below.
        Contracts.Constraint = "PK_ContractClient PRIMARY KEY (Client,ID,Firm)";
        // Because ID is unique only within a client and firm, a lookup of a contract by ID alone
        // can return several rows.
        Contracts.Fields.put("ID", new Field("ID", "nchar", 32));
        Contracts.Fields.put("Client", new Field("Client", "nchar", 32));
        Contracts.Fields.put("Firm", new Field("Firm", "nchar", 32));
        Contracts.Fields.put("DESCR", new Field("DESCR", "nvarchar", 50));
        Contracts.Fields.put("PriceType", new Field("PriceType", "nchar", 32));
        Contracts.Fields.put("Debt", new Field("Debt", "nvarchar", 45));
        Contracts.Fields.put("Discount", new Field("Discount", "nchar", 32));

        // Колонки, добавленные к 5.4 (их же добавляет DatabaseUpdater).
        Contracts.Fields.put("Sort", new Field("Sort", "int"));

        Tables.put(Contracts.Name, Contracts);




        Table GoodGroups = new Table("GoodGroups", 3);
        // GoodGroups and ClientSegments declare the same ID, Sort, DESCR, PARENT and HasItems
        // columns with the same types; only GoodGroups indexes Sort.
        GoodGroups.Fields.put("ID", new Field(true, "ID", "nchar", 32, -1));
        GoodGroups.Fields.put("Sort", new Field("Sort", "int"));
        GoodGroups.Fields.put("DESCR", new Field("DESCR", "nvarchar", 50));
        // PARENT has the same nchar 32 type as the ID above.
        GoodGroups.Fields.put("PARENT", new Field("PARENT", "nchar", 32));
        // Index names share one namespace in an SQLite database, so GoodGroupsSort, GoodsSort and
        // ClientsSort must stay distinct, and a new index needs a name no other table uses.
        GoodGroups.Index.add("GoodGroupsSort ON GoodGroups(Sort)");

        // Колонки, добавленные к 5.4 (их же добавляет DatabaseUpdater).
        GoodGroups.Fields.put("HasItems", new Field(false, "HasItems", "bit", -1, -1, "0"));

        // HasItems above is built with false, -1, -1 and a sixth argument "0", the same shape as
        // ClientSegments.HasItems; GoodActions.Count passes "0" the same way.
        Tables.put(GoodGroups.Name, GoodGroups);




        Table Goods = new Table("Goods", 4);
        Goods.Fields.put("ID", new Field(true, "ID", "nchar", 32, -1));
        Goods.Fields.put("Sort", new Field("Sort", "int"));
        Goods.Fields.put("DESCR", new Field("DESCR", "nvarchar", 100));
        Goods.Fields.put("Extra", new Field("Extra", "nvarchar", 150));
        // PARENT has the same nchar 32 type as the GoodGroups ID and is indexed below.
        Goods.Fields.put("PARENT", new Field("PARENT", "nchar", 32));
        Goods.Fields.put("FullName", new Field("FullName", "nvarchar", 100));
        Goods.Fields.put("Fract", new Field("Fract", "bit"));
        // DbModel.getRest reads this column as COALESCE(Rest, 0) from the row whose ID matches the
        // good, so a NULL Rest counts as 0 and a good with no row also gets 0; the storage, firm
        // and document it is given are not used.
        Goods.Fields.put("Rest", new Field("Rest", "money"));
        // This is the only field here built with a sixth argument, "0".
        Goods.Fields.put("Acts", new Field(false, "Acts", "money", -1, -1, "0"));
        Goods.Fields.put("PriceEditable", new Field("PriceEditable", "bit"));
        Goods.Fields.put("VATValue", new Field("VATValue", "float"));
        // DatabaseModel.goodsStaticPhotos selects the distinct non-empty Picture values of Goods,
        // trimmed, so two goods sharing one picture file contribute its name once.
        Goods.Fields.put("Picture", new Field("Picture", "nvarchar", 100));
        Goods.Fields.put("Color", new Field("Color", "int"));
        Goods.Fields.put("Country", new Field("Country", "nvarchar", 50));
        Goods.Fields.put("GTD", new Field("GTD", "nvarchar", 30));
        Goods.Fields.put("Form", new Field("Form", "nvarchar", 50));
        Goods.Fields.put("LongDescr", new Field("LongDescr", "text"));
        // CountryCode and Units.Code are the only char columns in this constructor, both of length
        // 3; DocReasons and Photos use varchar for their IDs.
        Goods.Fields.put("CountryCode", new Field("CountryCode", "char", 3));
        Goods.Index.add("GoodsSort ON Goods(Sort)");
        // Goods gets two separate indexes, one on Sort and one on PARENT.
        Goods.Index.add("GoodsParent ON Goods(PARENT)");

        Tables.put(Goods.Name, Goods);




        // 5.4 хранит остатки в GoodRests (по складам и фирмам), как и 5.5.
        Table GoodRests = new Table("GoodRests", 6);
        // GoodRests sets no Constraint, so several rows may exist for one good, for example one
        // per Storage and Firm pair, and nothing in the schema rejects a second row with the same
        // Good, Storage and Firm.
        GoodRests.Fields.put("Good", new Field(false, "Good", "nchar", 32, -1));
        GoodRests.Fields.put("Firm", new Field("Firm", "nchar" ,32));
        GoodRests.Fields.put("Storage", new Field("Storage", "nchar", 32));
        GoodRests.Fields.put("Rest", new Field("Rest", "money"));
        GoodRests.Fields.put("Type", new Field("Type", "int"));
        // GoodRestsGood indexes only Good, so a query for all rows of one good can use it, while a
        // filter on Storage or Firm alone cannot.
        GoodRests.Index.add("GoodRestsGood ON GoodRests(Good)");

        // DbModel.getRest in this package reads Goods.Rest and Goods.Acts rather than this table,
        // and DbModel.getRests wraps that single figure in a map under the key "", so rows stored
        // here do not reach those two methods.
        Tables.put(GoodRests.Name, GoodRests);



        Table Units = new Table("Units", 7);
        // A unit ID is unique only within its good, so different goods may reuse the same unit ID.
        Units.Constraint = "PK_GoodUnit PRIMARY KEY (Good,ID)";
        Units.Fields.put("ID", new Field("ID", "nchar", 32));
        Units.Fields.put("Good", new Field("Good", "nchar", 32));
        Units.Fields.put("DESCR", new Field("DESCR", "nvarchar", 10));
        // Type is the only tinyint column in this constructor.
        Units.Fields.put("Type", new Field("Type", "tinyint"));
        // Coef and Weight are money; most document line tables also declare Coef as money, while
        // DocReasonTables uses real.
        Units.Fields.put("Coef", new Field("Coef", "money"));
        // No index is declared on BarCode, so a search by barcode has no index to use.
        Units.Fields.put("BarCode", new Field("BarCode", "nvarchar", 30));
        Units.Fields.put("Weight", new Field("Weight", "money"));
        Units.Fields.put("Code", new Field("Code", "char", 3));

        Tables.put(Units.Name, Units);




        // Agents holds only an ID and a DESCR, with no Sort column and no index.
        Table Agents = new Table("Agents", 8);
        Agents.Fields.put("ID", new Field(true, "ID", "nchar", 32, -1));
        Agents.Fields.put("DESCR", new Field("DESCR", "nvarchar", 50));

        Tables.put(Agents.Name, Agents);




        Table Discounts = new Table("Discounts", 9);
        Discounts.Fields.put("ID", new Field(true, "ID", "nchar", 32, -1));
        // Discount here is a money amount, while Clients, Contracts and the document headers hold
        // an nchar 32 Discount of the same type as this ID, and InvoiceTables, OrderTables and
        // DocReasonTables hold it as text.
        Discounts.Fields.put("Discount", new Field("Discount", "money"));
        Discounts.Fields.put("DESCR", new Field("DESCR", "nvarchar", 25));

        Tables.put(Discounts.Name, Discounts);




        Table PriceTypes = new Table("PriceTypes", 10);
        PriceTypes.Fields.put("ID", new Field(true, "ID", "nchar", 32, -1));
        PriceTypes.Fields.put("DESCR", new Field("DESCR", "nvarchar", 25));

        Tables.put(PriceTypes.Name, PriceTypes);




        Table Prices = new Table("Prices", 11);
        // The key allows at most one price for each good and price type.
        Prices.Constraint = "PK_GoodPriceType PRIMARY KEY (Good,PriceType)";
        // Good and PriceType are both nchar 32, the types of the Goods and PriceTypes IDs.
        Prices.Fields.put("Good", new Field("Good", "nchar", 32));
        Prices.Fields.put("PriceType", new Field("PriceType", "nchar", 32));
        // With the key on (Good, PriceType), a price is found by both columns together; a good
        // with no row for some price type has no Price stored for it here.
        Prices.Fields.put("Price", new Field("Price", "money"));

        Tables.put(Prices.Name, Prices);


        //Документы

        Table Invoices = new Table("Invoices", 12);
        // Document headers use an int ID, while lookup tables use nchar 32. Child row tables refer
        // to this ID through an int Doc column.
        Invoices.Fields.put("ID", new Field(true, "ID", "int", -1, -1));
        // Invoices, Orders, ReceiptInvoices, PKOs, Ankets, Inventories and NewClients all declare
        // Date, Sent, Requisites, BackgroundSend, SentMessage and DateFirstSave in their base
        // columns; TaskReports has all of these except Requisites.
        Invoices.Fields.put("Date", new Field("Date", "datetime"));
        Invoices.Fields.put("Firm", new Field("Firm", "nchar", 32));
        Invoices.Fields.put("Client", new Field("Client", "nchar", 32));
        Invoices.Fields.put("Contract", new Field("Contract", "nchar", 32));
        Invoices.Fields.put("PriceType", new Field("PriceType", "nchar", 32));
        Invoices.Fields.put("Sum", new Field("Sum", "money"));
        Invoices.Fields.put("SelfDeliv", new Field("SelfDeliv", "bit"));
        Invoices.Fields.put("Comment", new Field("Comment", "nvarchar", 100));
        Invoices.Fields.put("Sent", new Field("Sent", "bit"));
        Invoices.Fields.put("Printed", new Field("Printed", "bit"));
        Invoices.Fields.put("Passable", new Field("Passable", "bit"));
        Invoices.Fields.put("PKOSum", new Field("PKOSum", "money"));
        Invoices.Fields.put("Delivery", new Field("Delivery", "datetime"));
        Invoices.Fields.put("Discount", new Field("Discount", "nchar", 32));
        Invoices.Fields.put("Form", new Field("Form", "nvarchar", 50));
        Invoices.Fields.put("FormAnswer", new Field("FormAnswer", "text"));
        Invoices.Fields.put("Requisites", new Field("Requisites", "text"));
        Invoices.Fields.put("BackgroundSend", new Field("BackgroundSend", "bit"));
        Invoices.Fields.put("SentMessage", new Field("SentMessage", "text"));
        Invoices.Fields.put("DateFirstSave", new Field("DateFirstSave", "datetime"));

        // Колонки, добавленные к 5.4 (их же добавляет DatabaseUpdater).
        Invoices.Fields.put("ExtId", new Field("ExtId", "nchar", 32));
        // Orders and ReceiptInvoices add the same run from ExtId to UniqueId with the same types
        // and lengths; PKOs adds it without Storage, and Ankets and Inventories without Storage,
        // PrintedCheck, PaymentType and BankCard.
        Invoices.Fields.put("Storage", new Field("Storage", "nchar", 32));
        Invoices.Fields.put("CreateDate", new Field("CreateDate", "datetime"));
        Invoices.Fields.put("WorkTime", new Field("WorkTime", "int"));
        Invoices.Fields.put("Task", new Field("Task", "nchar", 32));
        Invoices.Fields.put("ReceivedNumber", new Field("ReceivedNumber", "nchar", 32));
        Invoices.Fields.put("PrintedCheck", new Field("PrintedCheck","text"));
        Invoices.Fields.put("CreateDateTime", new Field("CreateDateTime", "datetime"));
        // CreateLatitude and CreateLongitude are double in every table that has them, whereas
        // NewClients keeps its own Latitude and Longitude as money.
        Invoices.Fields.put("CreateLatitude", new Field("CreateLatitude", "double"));
        Invoices.Fields.put("CreateLongitude", new Field("CreateLongitude", "double"));
        // NumberSecond is nvarchar 100 wherever it appears, including NewClients, TaskReports,
        // Inventories and the Movements, Loads and Unloads headers.
        Invoices.Fields.put("NumberSecond", new Field("NumberSecond","nvarchar", 100));
        Invoices.Fields.put("PaymentType", new Field("PaymentType", "int"));
        Invoices.Fields.put("BankCard", new Field("BankCard","text"));
        Invoices.Fields.put("UniqueId", new Field("UniqueId","text"));

        Tables.put(Invoices.Name, Invoices);




        Table InvoiceTables = new Table("InvoiceTables", 13);
        // One invoice can hold each good only once; a second line for the same good breaks the
        // key. Doc is int to match the int ID of Invoices, and Good is nchar 32 to match the Goods
        // ID.
        InvoiceTables.Constraint = "PK_InvoiceGood PRIMARY KEY (Doc,Good)";
        InvoiceTables.Fields.put("Doc", new Field("Doc", "int"));
        InvoiceTables.Fields.put("Good", new Field("Good", "nchar", 32));
        InvoiceTables.Fields.put("Count", new Field("Count", "money"));
        // Unit is nchar 32 like the Units ID; since Units is keyed on (Good, ID), matching this
        // value against Units needs the line's Good as well.
        InvoiceTables.Fields.put("Unit", new Field("Unit", "nchar", 32));
        InvoiceTables.Fields.put("Coef", new Field("Coef", "money"));
        InvoiceTables.Fields.put("BasePrice", new Field("BasePrice", "money"));
        InvoiceTables.Fields.put("Sum", new Field("Sum", "money"));
        // ClientRest is the only decimal column in the schema. The other amounts in this table are
        // money.
        InvoiceTables.Fields.put("ClientRest", new Field("ClientRest", "decimal"));
        InvoiceTables.Fields.put("Form", new Field("Form", "nvarchar", 50));
        InvoiceTables.Fields.put("FormAnswer", new Field("FormAnswer", "text"));
        // Bonus and Facing are money amounts per line; ReceiptInvoiceTables keeps Bonus but not
        // Facing.
        InvoiceTables.Fields.put("Bonus", new Field("Bonus", "money"));
        InvoiceTables.Fields.put("Facing", new Field("Facing", "money"));
        InvoiceTables.Fields.put("Requisites", new Field("Requisites", "text"));

        // Колонки, добавленные к 5.4 (их же добавляет DatabaseUpdater).
        InvoiceTables.Fields.put("Index", new Field("Index", "int"));
        // Storage is a line column but not part of the (Doc, Good) key, so one invoice cannot list
        // the same good twice even with two different storages: lines (7, G, S1) and (7, G, S2)
        // share the key (7, G).
        InvoiceTables.Fields.put("Storage", new Field("Storage", "nchar", 32));
        InvoiceTables.Fields.put("PriceTypeGood", new Field("PriceTypeGood", "nchar", 32));
        InvoiceTables.Fields.put("Discount", new Field("Discount", "text"));
        // DiscountSum is real here and in OrderTables and DocReasonTables, not money like the
        // other amounts of the line.
        InvoiceTables.Fields.put("DiscountSum", new Field("DiscountSum", "real"));
        InvoiceTables.Fields.put("Series", new Field("Series", "text"));

        Tables.put(InvoiceTables.Name, InvoiceTables);




        // Orders declares the same header columns as Invoices, in the same order and with the same
        // types and lengths.
        Table Orders = new Table("Orders", 14);
        Orders.Fields.put("ID", new Field(true, "ID", "int", -1, -1));
        Orders.Fields.put("Date", new Field("Date", "datetime"));
        Orders.Fields.put("Firm", new Field("Firm", "nchar", 32));
        Orders.Fields.put("Client", new Field("Client", "nchar", 32));
        Orders.Fields.put("Contract", new Field("Contract", "nchar", 32));
        Orders.Fields.put("PriceType", new Field("PriceType", "nchar", 32));
        Orders.Fields.put("Sum", new Field("Sum", "money"));
        Orders.Fields.put("SelfDeliv", new Field("SelfDeliv", "bit"));
        Orders.Fields.put("Comment", new Field("Comment", "nvarchar", 100));
        Orders.Fields.put("Sent", new Field("Sent", "bit"));
        Orders.Fields.put("Printed", new Field("Printed", "bit"));
        Orders.Fields.put("Passable", new Field("Passable", "bit"));
        Orders.Fields.put("PKOSum", new Field("PKOSum", "money"));
        Orders.Fields.put("Delivery", new Field("Delivery", "datetime"));
        Orders.Fields.put("Discount", new Field("Discount", "nchar", 32));
        Orders.Fields.put("Form", new Field("Form", "nvarchar", 50));
        Orders.Fields.put("FormAnswer", new Field("FormAnswer", "text"));
        Orders.Fields.put("Requisites", new Field("Requisites", "text"));
        Orders.Fields.put("BackgroundSend", new Field("BackgroundSend", "bit"));
        Orders.Fields.put("SentMessage", new Field("SentMessage", "text"));
        Orders.Fields.put("DateFirstSave", new Field("DateFirstSave", "datetime"));

        // Колонки, добавленные к 5.4 (их же добавляет DatabaseUpdater).
        Orders.Fields.put("ExtId", new Field("ExtId", "nchar", 32));
        Orders.Fields.put("Storage", new Field("Storage", "nchar", 32));
        Orders.Fields.put("CreateDate", new Field("CreateDate", "datetime"));
        Orders.Fields.put("WorkTime", new Field("WorkTime", "int"));
        Orders.Fields.put("Task", new Field("Task", "nchar", 32));
        Orders.Fields.put("ReceivedNumber", new Field("ReceivedNumber", "nchar", 32));
        Orders.Fields.put("PrintedCheck", new Field("PrintedCheck","text"));
        Orders.Fields.put("CreateDateTime", new Field("CreateDateTime", "datetime"));
        Orders.Fields.put("CreateLatitude", new Field("CreateLatitude", "double"));
        Orders.Fields.put("CreateLongitude", new Field("CreateLongitude", "double"));
        Orders.Fields.put("NumberSecond", new Field("NumberSecond","nvarchar", 100));
        Orders.Fields.put("PaymentType", new Field("PaymentType", "int"));
        Orders.Fields.put("BankCard", new Field("BankCard","text"));
        Orders.Fields.put("UniqueId", new Field("UniqueId","text"));

        Tables.put(Orders.Name, Orders);




        // OrderTables repeats InvoiceTables column for column, from Doc through Series.
        Table OrderTables = new Table("OrderTables", 15);
        // As with InvoiceTables, each good appears at most once per order, and Doc matches the int
        // ID of Orders.
        OrderTables.Constraint = "PK_OrderGood PRIMARY KEY (Doc,Good)";
        OrderTables.Fields.put("Doc", new Field("Doc", "int"));
        OrderTables.Fields.put("Good", new Field("Good", "nchar", 32));
        OrderTables.Fields.put("Count", new Field("Count", "money"));
        OrderTables.Fields.put("Unit", new Field("Unit", "nchar", 32));
        OrderTables.Fields.put("Coef", new Field("Coef", "money"));
        OrderTables.Fields.put("BasePrice", new Field("BasePrice", "money"));
        OrderTables.Fields.put("Sum", new Field("Sum", "money"));
        // ClientRest is decimal here as well, while the other amounts are money.
        OrderTables.Fields.put("ClientRest", new Field("ClientRest", "decimal"));
        OrderTables.Fields.put("Form", new Field("Form", "nvarchar", 50));
        OrderTables.Fields.put("FormAnswer", new Field("FormAnswer", "text"));
        OrderTables.Fields.put("Bonus", new Field("Bonus", "money"));
        OrderTables.Fields.put("Facing", new Field("Facing", "money"));
        OrderTables.Fields.put("Requisites", new Field("Requisites", "text"));

        // Колонки, добавленные к 5.4 (их же добавляет DatabaseUpdater).
        OrderTables.Fields.put("Index", new Field("Index", "int"));
        OrderTables.Fields.put("Storage", new Field("Storage", "nchar", 32));
        // PriceTypeGood appears only in InvoiceTables and OrderTables, with the nchar 32 type of
        // the PriceTypes ID.
        OrderTables.Fields.put("PriceTypeGood", new Field("PriceTypeGood", "nchar", 32));
        OrderTables.Fields.put("Discount", new Field("Discount", "text"));
        OrderTables.Fields.put("DiscountSum", new Field("DiscountSum", "real"));
        OrderTables.Fields.put("Series", new Field("Series", "text"));

        Tables.put(OrderTables.Name, OrderTables);




        // ReceiptInvoices leaves out SelfDeliv, PKOSum and Delivery from the Invoices header and
        // declares Discount before Sum.
        Table ReceiptInvoices = new Table("ReceiptInvoices", 16);
        ReceiptInvoices.Fields.put("ID", new Field(true, "ID", "int", -1, -1));
        ReceiptInvoices.Fields.put("Date", new Field("Date", "datetime"));
        ReceiptInvoices.Fields.put("Firm", new Field("Firm", "nchar", 32));
        ReceiptInvoices.Fields.put("Client", new Field("Client", "nchar", 32));
        ReceiptInvoices.Fields.put("Contract", new Field("Contract", "nchar", 32));
        ReceiptInvoices.Fields.put("PriceType", new Field("PriceType", "nchar", 32));
        ReceiptInvoices.Fields.put("Discount", new Field("Discount", "nchar", 32));
        ReceiptInvoices.Fields.put("Sum", new Field("Sum", "money"));
        ReceiptInvoices.Fields.put("Comment", new Field("Comment", "nvarchar", 100));
        ReceiptInvoices.Fields.put("Sent", new Field("Sent", "bit"));
        ReceiptInvoices.Fields.put("Printed", new Field("Printed", "bit"));
        ReceiptInvoices.Fields.put("Passable", new Field("Passable", "bit"));
        ReceiptInvoices.Fields.put("Form", new Field("Form", "nvarchar", 50));
        ReceiptInvoices.Fields.put("FormAnswer", new Field("FormAnswer", "text"));
        ReceiptInvoices.Fields.put("Requisites", new Field("Requisites", "text"));
        ReceiptInvoices.Fields.put("BackgroundSend", new Field("BackgroundSend", "bit"));
        ReceiptInvoices.Fields.put("SentMessage", new Field("SentMessage", "text"));
        ReceiptInvoices.Fields.put("DateFirstSave", new Field("DateFirstSave", "datetime"));

        // Колонки, добавленные к 5.4 (их же добавляет DatabaseUpdater).
        ReceiptInvoices.Fields.put("ExtId", new Field("ExtId", "nchar", 32));
        ReceiptInvoices.Fields.put("Storage", new Field("Storage", "nchar", 32));
        ReceiptInvoices.Fields.put("CreateDate", new Field("CreateDate", "datetime"));
        ReceiptInvoices.Fields.put("WorkTime", new Field("WorkTime", "int"));
        ReceiptInvoices.Fields.put("Task", new Field("Task", "nchar", 32));
        ReceiptInvoices.Fields.put("ReceivedNumber", new Field("ReceivedNumber", "nchar", 32));
        ReceiptInvoices.Fields.put("PrintedCheck", new Field("PrintedCheck","text"));
        ReceiptInvoices.Fields.put("CreateDateTime", new Field("CreateDateTime", "datetime"));
        ReceiptInvoices.Fields.put("CreateLatitude", new Field("CreateLatitude", "double"));
        ReceiptInvoices.Fields.put("CreateLongitude", new Field("CreateLongitude", "double"));
        ReceiptInvoices.Fields.put("NumberSecond", new Field("NumberSecond","nvarchar", 100));
        ReceiptInvoices.Fields.put("PaymentType", new Field("PaymentType", "int"));
        ReceiptInvoices.Fields.put("BankCard", new Field("BankCard","text"));
        ReceiptInvoices.Fields.put("UniqueId", new Field("UniqueId","text"));

        Tables.put(ReceiptInvoices.Name, ReceiptInvoices);




        // Compared with InvoiceTables, ReceiptInvoiceTables has no ClientRest, Facing,
        // PriceTypeGood, Discount or DiscountSum, and declares Bonus right after Count.
        Table ReceiptInvoiceTables = new Table("ReceiptInvoiceTables", 17);
        // Each good appears at most once per receipt invoice, and Doc matches the int ID of
        // ReceiptInvoices.
        ReceiptInvoiceTables.Constraint = "PK_ReceiptInvoiceGood PRIMARY KEY (Doc,Good)";
        ReceiptInvoiceTables.Fields.put("Doc", new Field("Doc", "int"));
        ReceiptInvoiceTables.Fields.put("Good", new Field("Good", "nchar", 32));
        ReceiptInvoiceTables.Fields.put("Count", new Field("Count", "money"));
        ReceiptInvoiceTables.Fields.put("Bonus", new Field("Bonus", "money"));
        ReceiptInvoiceTables.Fields.put("Unit", new Field("Unit", "nchar", 32));
        ReceiptInvoiceTables.Fields.put("Coef", new Field("Coef", "money"));
        ReceiptInvoiceTables.Fields.put("BasePrice", new Field("BasePrice", "money"));
        ReceiptInvoiceTables.Fields.put("Sum", new Field("Sum", "money"));
        ReceiptInvoiceTables.Fields.put("Form", new Field("Form", "nvarchar", 50));
        ReceiptInvoiceTables.Fields.put("FormAnswer", new Field("FormAnswer", "text"));
        ReceiptInvoiceTables.Fields.put("Requisites", new Field("Requisites", "text"));

        // Колонки, добавленные к 5.4 (их же добавляет DatabaseUpdater).
        ReceiptInvoiceTables.Fields.put("Index", new Field("Index", "int"));
        ReceiptInvoiceTables.Fields.put("Storage", new Field("Storage", "nchar", 32));
        // Series is text here, as in InvoiceTables and OrderTables.
        ReceiptInvoiceTables.Fields.put("Series", new Field("Series", "text"));

        Tables.put(ReceiptInvoiceTables.Name, ReceiptInvoiceTables);



        // PKOs has Contract but no PriceType, Discount, Storage, Form or FormAnswer; DocReason is
        // text, while the DocReasons ID is varchar 65.
        Table PKOs = new Table("PKOs", 18);
        PKOs.Fields.put("ID", new Field(true, "ID", "int", -1, -1));
        PKOs.Fields.put("Date", new Field("Date", "datetime"));
        PKOs.Fields.put("Firm", new Field("Firm", "nchar", 32));
        PKOs.Fields.put("Client", new Field("Client", "nchar", 32));
        PKOs.Fields.put("Contract", new Field("Contract", "nchar", 32));
        PKOs.Fields.put("DocReason", new Field("DocReason", "text"));
        PKOs.Fields.put("Sum", new Field("Sum", "money"));
        PKOs.Fields.put("Comment", new Field("Comment", "nvarchar", 100));
        PKOs.Fields.put("Sent", new Field("Sent", "bit"));
        PKOs.Fields.put("Printed", new Field("Printed", "bit"));
        PKOs.Fields.put("Passable", new Field("Passable", "bit"));
        PKOs.Fields.put("Requisites", new Field("Requisites", "text"));
        PKOs.Fields.put("BackgroundSend", new Field("BackgroundSend", "bit"));
        PKOs.Fields.put("SentMessage", new Field("SentMessage", "text"));
        PKOs.Fields.put("DateFirstSave", new Field("DateFirstSave", "datetime"));

        // Колонки, добавленные к 5.4 (их же добавляет DatabaseUpdater).
        PKOs.Fields.put("ExtId", new Field("ExtId", "nchar", 32));
        PKOs.Fields.put("CreateDate", new Field("CreateDate", "datetime"));
        PKOs.Fields.put("WorkTime", new Field("WorkTime", "int"));
        PKOs.Fields.put("Task", new Field("Task", "nchar", 32));
        PKOs.Fields.put("ReceivedNumber", new Field("ReceivedNumber", "nchar", 32));
        PKOs.Fields.put("PrintedCheck", new Field("PrintedCheck","text"));
        PKOs.Fields.put("CreateDateTime", new Field("CreateDateTime", "datetime"));
        PKOs.Fields.put("CreateLatitude", new Field("CreateLatitude", "double"));
        PKOs.Fields.put("CreateLongitude", new Field("CreateLongitude", "double"));
        PKOs.Fields.put("NumberSecond", new Field("NumberSecond","nvarchar", 100));
        PKOs.Fields.put("PaymentType", new Field("PaymentType", "int"));
        PKOs.Fields.put("BankCard", new Field("BankCard","text"));
        PKOs.Fields.put("UniqueId", new Field("UniqueId","text"));

        Tables.put(PKOs.Name, PKOs);




        // Ankets has no Sum, PriceType, Printed or Passable column; AnketaTables, registered near
        // the end under number 20, has an int Doc of the same type as this ID.
        Table Ankets = new Table("Ankets", 19);
        Ankets.Fields.put("ID", new Field(true, "ID", "int", -1, -1));
        Ankets.Fields.put("Date", new Field("Date", "datetime"));
        Ankets.Fields.put("Form", new Field("Form", "nvarchar", 32));
        Ankets.Fields.put("FormAnswer", new Field("FormAnswer", "text"));
        Ankets.Fields.put("Firm", new Field("Firm", "nchar", 32));
        Ankets.Fields.put("Client", new Field("Client", "nchar", 32));
        Ankets.Fields.put("Contract", new Field("Contract", "nchar", 32));
        Ankets.Fields.put("Comment", new Field("Comment", "nvarchar", 100));
        Ankets.Fields.put("Sent", new Field("Sent", "bit"));
        Ankets.Fields.put("Requisites", new Field("Requisites", "text"));
        Ankets.Fields.put("BackgroundSend", new Field("BackgroundSend", "bit"));
        Ankets.Fields.put("SentMessage", new Field("SentMessage", "text"));
        Ankets.Fields.put("DateFirstSave", new Field("DateFirstSave", "datetime"));

        // Колонки, добавленные к 5.4 (их же добавляет DatabaseUpdater).
        Ankets.Fields.put("ExtId", new Field("ExtId", "nchar", 32));
        Ankets.Fields.put("CreateDate", new Field("CreateDate", "datetime"));
        Ankets.Fields.put("WorkTime", new Field("WorkTime", "int"));
        Ankets.Fields.put("Task", new Field("Task", "nchar", 32));
        Ankets.Fields.put("ReceivedNumber", new Field("ReceivedNumber", "nchar", 32));
        Ankets.Fields.put("CreateDateTime", new Field("CreateDateTime", "datetime"));
        Ankets.Fields.put("CreateLatitude", new Field("CreateLatitude", "double"));
        Ankets.Fields.put("CreateLongitude", new Field("CreateLongitude", "double"));
        Ankets.Fields.put("NumberSecond", new Field("NumberSecond","nvarchar", 100));
        Ankets.Fields.put("UniqueId", new Field("UniqueId","text"));

        Tables.put(Ankets.Name, Ankets);




        Table Reports = new Table("Reports", 21);
        // Unlike most lookup tables here, the Reports ID is built without the leading true
        // argument.
        Reports.Fields.put("ID", new Field("ID", "nchar", 32));
        Reports.Fields.put("DESCR", new Field("DESCR", "nvarchar", 40));
        Reports.Fields.put("LOADR", new Field("LOADR", "bit"));
        Reports.Fields.put("PERIODR", new Field("PERIODR", "bit"));
        Reports.Fields.put("UseClient", new Field("UseClient", "bit"));
        Reports.Fields.put("UseContract", new Field("UseContract", "bit"));
        Reports.Fields.put("UseGood", new Field("UseGood", "bit"));

        // Колонки, добавленные к 5.4 (их же добавляет DatabaseUpdater).
        Reports.Fields.put("UseStorage", new Field("UseStorage", "bit"));

        Tables.put(Reports.Name, Reports);



        Table ClientsGPS = new Table("ClientsGPS", 22);
        // The ClientsGPS ID has the same nchar 32 type as the Clients ID, and its coordinates are
        // double as in Clients.
        ClientsGPS.Fields.put("ID", new Field(true, "ID", "nchar", 32, -1));
        ClientsGPS.Fields.put("Latitude", new Field("Latitude", "double"));
        ClientsGPS.Fields.put("Longitude", new Field("Longitude", "double"));

        Tables.put(ClientsGPS.Name, ClientsGPS);





        Table Routes = new Table("Routes", 23);
        // No Constraint is set for Routes, and none of its fields is built with the leading true
        // argument.
        Routes.Fields.put("Client", new Field("Client", "nchar", 32));
        // With neither key nor index, one client may have several Routes rows, for example WeekDay
        // 1 and WeekDay 4, and two rows with the same Client and WeekDay are not rejected.
        Routes.Fields.put("WeekDay", new Field("WeekDay", "int"));
        Routes.Fields.put("Sequence", new Field("Sequence", "int"));

        Tables.put(Routes.Name, Routes);





        Table Properties = new Table("Properties", 24);
        Properties.Fields.put("PropertyID", new Field("PropertyID", "nchar", 32));
        // TableID is int and ObjectID nchar 32 here, the same pair of types Messages declares.
        Properties.Fields.put("TableID", new Field("TableID", "int"));
        Properties.Fields.put("ObjectID", new Field("ObjectID", "nchar", 32));
        // Value is nvarchar 500, five times the length of Settings.Value.
        Properties.Fields.put("Value", new Field("Value", "nvarchar", 500));
        // This single index covers the three columns in the order PropertyID, TableID, ObjectID.
        Properties.Index.add("PTO ON Properties(PropertyID,TableID,ObjectID)");

        Tables.put(Properties.Name, Properties);





        Table SalesHelp = new Table("SalesHelp", 25);
        // The key allows one SalesHelp row per client and good. Both key columns take their
        // lengths from the referenced ID fields, so they stay equal to them.
        SalesHelp.Constraint = "PK_ClientGood PRIMARY KEY (Client,Good)";
        // Clients and Goods must already be in Tables when this runs, because the Client and Good
        // column lengths are read from their ID fields. If either table is registered later or
        // renamed, the lookup finds nothing and this constructor fails. Keeping the lengths linked
        // this way means a change to the Clients or Goods ID length carries over to SalesHelp.
        SalesHelp.Fields.put("Client", new Field("Client", "nchar", Tables.get("Clients").Fields.get("ID").Length));
        SalesHelp.Fields.put("Good", new Field("Good", "nchar", Tables.get("Goods").Fields.get("ID").Length));
        // SalesPlan and SalesHistory are declared as nchar 50 text, not as money or int.
        SalesHelp.Fields.put("SalesPlan", new Field("SalesPlan", "nchar", 50));
        SalesHelp.Fields.put("SalesHistory", new Field("SalesHistory", "nchar", 50));

        Tables.put(SalesHelp.Name, SalesHelp);




        Table Messages = new Table("Messages", 26);
        Messages.Fields.put("ID", new Field(true, "ID", "nchar", 32, -1));
        Messages.Fields.put("DateTime", new Field("DateTime", "datetime"));
        Messages.Fields.put("Author", new Field("Author", "nchar", 50));
        Messages.Fields.put("TableID", new Field("TableID", "int"));
        Messages.Fields.put("ObjectID", new Field("ObjectID", "nchar", 32));
        Messages.Fields.put("Theme", new Field("Theme", "nchar", 25));
        // Body is nvarchar 250, Theme nchar 25 and Author nchar 50, all fixed lengths rather than
        // text.
        Messages.Fields.put("Body", new Field("Body", "nvarchar", 250));
        // ActualDate is the only column typed date; the other date columns here use datetime, or a
        // text type as in Tasks.Date and DocReasons.DateShipment.
        Messages.Fields.put("ActualDate", new Field("ActualDate", "date"));
        // Status is int here, whereas TaskReports.Status is bit.
        Messages.Fields.put("Status", new Field("Status", "int"));
        Messages.Fields.put("ToDo", new Field("ToDo", "bit"));

        Tables.put(Messages.Name, Messages);




        Table Settings = new Table("Settings", 27);
        // The Settings ID is nchar 50, longer than the usual 32.
        Settings.Fields.put("ID", new Field(true, "ID", "nchar", 50, -1));
        Settings.Fields.put("Value", new Field("Value", "nvarchar", 100));

        Tables.put(Settings.Name, Settings);




        Table Forms = new Table("Forms", 28);
        // The Forms ID is nvarchar 50, and the Form columns of documents are nvarchar 50 as well.
        // The Form column of Ankets is nvarchar 32.
        Forms.Fields.put("ID", new Field(true, "ID", "nvarchar", 50, -1));
        // Forms.Body and PrnForms.Body are the only ntext columns.
        Forms.Fields.put("Body", new Field("Body", "ntext"));

        // Колонки, добавленные к 5.4 (их же добавляет DatabaseUpdater).
        Forms.Fields.put("UseChannel", new Field("UseChannel", "bit"));
        // UseSegment is nchar 32, the type of the ClientSegments ID, and UseChannel is bit.
        Forms.Fields.put("UseSegment", new Field("UseSegment", "nchar",32));

        Tables.put(Forms.Name, Forms);




        Table NewClients = new Table("NewClients", 29);
        NewClients.Fields.put("ID", new Field(true, "ID", "int", -1, -1));
        // Client is nchar 32 like the Clients ID, while ID above is the int form used by document
        // headers, not the nchar 32 form of Clients.
        NewClients.Fields.put("Client", new Field("Client", "nchar", 32));
        NewClients.Fields.put("Date", new Field("Date", "datetime"));
        NewClients.Fields.put("DESCR", new Field("DESCR", "nvarchar", 100));
        NewClients.Fields.put("OfficialName", new Field("OfficialName", "nvarchar", 150));
        NewClients.Fields.put("INN", new Field("INN", "nvarchar", 20));
        NewClients.Fields.put("KPP", new Field("KPP", "nvarchar", 20));
        NewClients.Fields.put("OKPO", new Field("OKPO", "nvarchar", 10));
        NewClients.Fields.put("IsOrganization", new Field("IsOrganization", "bit"));
        NewClients.Fields.put("IsBuyer", new Field("IsBuyer", "bit"));
        NewClients.Fields.put("IsSeller", new Field("IsSeller", "bit"));
        NewClients.Fields.put("Address", new Field("Address", "nvarchar", 150));
        NewClients.Fields.put("OfficialAddress", new Field("OfficialAddress", "nvarchar", 150));
        NewClients.Fields.put("ContactPerson", new Field("ContactPerson", "nvarchar", 100));
        NewClients.Fields.put("Phone", new Field("Phone", "nvarchar", 100));
        NewClients.Fields.put("Email", new Field("Email", "nvarchar", 50));

        // Latitude and Longitude are declared as money here but as double in Clients and
        // ClientsGPS, so values moving between these tables change type.
        NewClients.Fields.put("Latitude", new Field("Latitude", "money"));
        NewClients.Fields.put("Longitude", new Field("Longitude", "money"));

        NewClients.Fields.put("Form", new Field("Form", "nvarchar", 50));
        // Comment is nvarchar 200 here, while Clients, the document headers and the Movements,
        // Loads and Unloads headers declare 100.
        NewClients.Fields.put("Comment", new Field("Comment", "nvarchar", 200));
        NewClients.Fields.put("Sent", new Field("Sent", "bit"));
        NewClients.Fields.put("DateFirstSave", new Field("DateFirstSave", "datetime"));
        NewClients.Fields.put("Account", new Field("Account", "nvarchar", 20));
        // BIK is nvarchar 9 and Account and CorrAccount nvarchar 20; like INN here, they are
        // variable-length rather than nchar.
        NewClients.Fields.put("BIK", new Field("BIK", "nvarchar", 9));
        NewClients.Fields.put("CorrAccount", new Field("CorrAccount", "nvarchar", 20));
        NewClients.Fields.put("BankName", new Field("BankName", "nvarchar", 100));
        NewClients.Fields.put("BankTown", new Field("BankTown", "nvarchar", 50));
        NewClients.Fields.put("Requisites", new Field("Requisites", "text"));
        NewClients.Fields.put("BackgroundSend", new Field("BackgroundSend", "bit"));
        NewClients.Fields.put("SentMessage", new Field("SentMessage", "text"));

        // Колонки, добавленные к 5.4 (их же добавляет DatabaseUpdater).
        NewClients.Fields.put("CreateDate", new Field("CreateDate", "datetime"));
        NewClients.Fields.put("WorkTime", new Field("WorkTime","int"));
        NewClients.Fields.put("CreateDateTime", new Field("CreateDateTime", "datetime"));
        NewClients.Fields.put("CreateLatitude", new Field("CreateLatitude", "double"));
        NewClients.Fields.put("CreateLongitude", new Field("CreateLongitude", "double"));
        NewClients.Fields.put("NumberSecond", new Field("NumberSecond","nvarchar", 100));
        NewClients.Fields.put("UniqueId", new Field("UniqueId","text"));

        Tables.put(NewClients.Name, NewClients);




        Table ClientSegments = new Table("ClientSegments", 30);
        ClientSegments.Fields.put("ID", new Field(true, "ID", "nchar", 32, -1));
        ClientSegments.Fields.put("Sort", new Field("Sort", "int"));
        ClientSegments.Fields.put("DESCR", new Field("DESCR", "nvarchar", 50));
        ClientSegments.Fields.put("PARENT", new Field("PARENT", "nchar", 32));

        // Колонки, добавленные к 5.4 (их же добавляет DatabaseUpdater).
        ClientSegments.Fields.put("HasItems", new Field(false, "HasItems", "bit", -1, -1, "0"));

        Tables.put(ClientSegments.Name, ClientSegments);




        Table ClientSegmentAssign = new Table("ClientSegmentAssign", 31);
        ClientSegmentAssign.Fields.put("Client", new Field("Client", "nchar", 32));
        ClientSegmentAssign.Fields.put("Segment", new Field("Segment", "nchar", 32));
        // Only Client is indexed here, and no Constraint is set for ClientSegmentAssign.
        ClientSegmentAssign.Index.add("CSAClient ON ClientSegmentAssign(Client)");

        Tables.put(ClientSegmentAssign.Name, ClientSegmentAssign);




        Table Requisites = new Table("Requisites", 32);
        Requisites.Fields.put("ID", new Field(true, "ID", "nchar", 32, -1));
        // DESCR is nchar 50 here, while ReqValues declares its DESCR as nvarchar 500.
        Requisites.Fields.put("DESCR", new Field("DESCR", "nchar", 50));
        // TableID is built with type int and a length of 50.
        Requisites.Fields.put("TableID", new Field("TableID", "int", 50));
        Requisites.Fields.put("FieldID", new Field("FieldID", "nchar", 32));
        Requisites.Fields.put("DataType", new Field("DataType", "int"));

        // Колонки, добавленные к 5.4 (их же добавляет DatabaseUpdater).
        Requisites.Fields.put("Required", new Field("Required", "bit"));

        Tables.put(Requisites.Name, Requisites);




        Table ReqValues = new Table("ReqValues", 33);
        // ReqValues sets no Constraint, and its ID is built without the leading true argument.
        ReqValues.Fields.put("ID", new Field("ID", "nchar", 32));
        // DbModel.getRequisiteValueDescr looks a value up by Requisite and ID and returns DESCR,
        // or "" when DESCR is NULL; with no matching row it returns the ID itself. Since ReqValues
        // has no key, several rows may match, and the method takes the first one the query
        // returns.
        ReqValues.Fields.put("Requisite", new Field("Requisite", "nchar", 32));
        ReqValues.Fields.put("Link", new Field("Link", "nchar", 32));
        // DESCR is nvarchar 500 here, ten times the 50 of many other DESCR columns.
        ReqValues.Fields.put("DESCR", new Field("DESCR", "nvarchar", 500));

        // Колонки, добавленные к 5.4 (их же добавляет DatabaseUpdater).
        ReqValues.Fields.put("DefaultValue", new Field("DefaultValue", "bit"));

        Tables.put(ReqValues.Name, ReqValues);




        Table Tasks = new Table("Tasks", 34);
        // The key joins ID and Date, so one task ID may repeat with different dates. Date and
        // EndDate are declared as nvarchar 20, so key equality and any ordering on them compare
        // text, not dates.
        Tasks.Constraint = "PK_IDDate PRIMARY KEY (ID,Date)";
        Tasks.Fields.put("ID", new Field("ID", "nchar", 32));
        // Type and Color are int, and DESCR below is text rather than the nvarchar used by most
        // DESCR columns.
        Tasks.Fields.put("Type", new Field("Type", "int"));
        Tasks.Fields.put("Extra", new Field("Extra", "nvarchar", 50));
        // Date is text, so its values must keep a format that matches across rows for the key to
        // work.
        Tasks.Fields.put("Date", new Field("Date", "nvarchar", 20));
        Tasks.Fields.put("Client", new Field("Client", "nchar", 32));
        Tasks.Fields.put("DESCR", new Field("DESCR", "text"));
        Tasks.Fields.put("Color", new Field("Color", "int"));
        Tasks.Fields.put("EndDate", new Field("EndDate", "nvarchar", 20));

        // Колонки, добавленные к 5.4 (их же добавляет DatabaseUpdater).
        Tasks.Fields.put("Picture", new Field("Picture", "nvarchar", 100));

        // DatabaseModel.tasksStaticPhotos reads Tasks.Picture with SELECT DISTINCT, so a task
        // stored twice under the (ID, Date) key with different Date values but the same Picture
        // contributes that file name once.
        Tables.put(Tasks.Name, Tasks);




        Table TaskReports = new Table("TaskReports", 35);
        TaskReports.Fields.put("ID", new Field(true, "ID", "int", -1, -1));
        TaskReports.Fields.put("Date", new Field("Date", "datetime"));
        // Task is nchar 32 like Tasks.ID, but Tasks is keyed on (ID, Date), so a Task value alone
        // matches every dated row of that task: with Tasks rows for T1 under two Date texts, one
        // report with Task T1 matches both.
        TaskReports.Fields.put("Task", new Field("Task", "nchar", 32));
        TaskReports.Fields.put("Client", new Field("Client", "nchar", 32));
        TaskReports.Fields.put("Status", new Field("Status", "bit"));
        TaskReports.Fields.put("Report", new Field("Report", "nvarchar", 500));
        TaskReports.Fields.put("Sent", new Field("Sent", "bit"));
        TaskReports.Fields.put("BackgroundSend", new Field("BackgroundSend", "bit"));
        TaskReports.Fields.put("SentMessage", new Field("SentMessage", "text"));
        TaskReports.Fields.put("DateFirstSave", new Field("DateFirstSave", "datetime"));

        // Колонки, добавленные к 5.4 (их же добавляет DatabaseUpdater).
        TaskReports.Fields.put("ExtId", new Field("ExtId", "nchar", 32));
        TaskReports.Fields.put("CreateDate", new Field("CreateDate", "datetime"));
        TaskReports.Fields.put("WorkTime", new Field("WorkTime","int"));
        TaskReports.Fields.put("CreateDateTime", new Field("CreateDateTime", "datetime"));
        TaskReports.Fields.put("CreateLatitude", new Field("CreateLatitude", "double"));
        TaskReports.Fields.put("CreateLongitude", new Field("CreateLongitude", "double"));
        TaskReports.Fields.put("NumberSecond", new Field("NumberSecond","nvarchar", 100));
        TaskReports.Fields.put("UniqueId", new Field("UniqueId","text"));

        Tables.put(TaskReports.Name, TaskReports);




        Table TaskReportPhotos = new Table("TaskReportPhotos", 36);
        // TaskReportPhotos sets no Constraint, and its Doc column is an int like the TaskReports
        // ID.
        TaskReportPhotos.Fields.put("Doc", new Field("Doc", "int"));
        // Photo is nvarchar 250, while Photos keeps its Path as unbounded text.
        TaskReportPhotos.Fields.put("Photo", new Field("Photo", "nvarchar", 250));
        // Sent is kept per photo row, apart from the Sent flag of TaskReports.
        TaskReportPhotos.Fields.put("Sent", new Field("Sent", "bit"));

        Tables.put(TaskReportPhotos.Name, TaskReportPhotos);




        // Inventories declares Storage and PriceType among its base columns but no Contract, Sum,
        // Passable or Discount.
        Table Inventories = new Table("Inventories", 37);
        Inventories.Fields.put("ID", new Field(true, "ID", "int", -1, -1));
        Inventories.Fields.put("Date", new Field("Date", "datetime"));
        Inventories.Fields.put("Firm", new Field("Firm", "nchar", 32));
        Inventories.Fields.put("Client", new Field("Client", "nchar", 32));
        Inventories.Fields.put("Storage", new Field("Storage", "nchar", 32));
        Inventories.Fields.put("PriceType", new Field("PriceType", "nchar", 32));
        Inventories.Fields.put("Comment", new Field("Comment", "nvarchar", 100));
        Inventories.Fields.put("Sent", new Field("Sent", "bit"));
        Inventories.Fields.put("Printed", new Field("Printed", "bit"));
        Inventories.Fields.put("Form", new Field("Form", "nvarchar", 50));
        Inventories.Fields.put("FormAnswer", new Field("FormAnswer", "text"));
        Inventories.Fields.put("Requisites", new Field("Requisites", "text"));
        Inventories.Fields.put("BackgroundSend", new Field("BackgroundSend", "bit"));
        Inventories.Fields.put("SentMessage", new Field("SentMessage", "text"));
        Inventories.Fields.put("DateFirstSave", new Field("DateFirstSave", "datetime"));

        // Колонки, добавленные к 5.4 (их же добавляет DatabaseUpdater).
        Inventories.Fields.put("ExtId", new Field("ExtId", "nchar", 32));
        Inventories.Fields.put("CreateDate", new Field("CreateDate", "datetime"));
        Inventories.Fields.put("WorkTime", new Field("WorkTime", "int"));
        Inventories.Fields.put("Task", new Field("Task", "nchar", 32));
        Inventories.Fields.put("ReceivedNumber", new Field("ReceivedNumber", "nchar", 32));
        Inventories.Fields.put("CreateDateTime", new Field("CreateDateTime", "datetime"));
        Inventories.Fields.put("CreateLatitude", new Field("CreateLatitude", "double"));
        Inventories.Fields.put("CreateLongitude", new Field("CreateLongitude", "double"));
        Inventories.Fields.put("NumberSecond", new Field("NumberSecond","nvarchar", 100));
        Inventories.Fields.put("UniqueId", new Field("UniqueId","text"));

        Tables.put(Inventories.Name, Inventories);




        Table InventoryTables = new Table("InventoryTables", 38);
        // Each good appears at most once per inventory, and Doc matches the int ID of Inventories.
        InventoryTables.Constraint = "PK_InventoryGood PRIMARY KEY (Doc,Good)";
        InventoryTables.Fields.put("Doc", new Field("Doc", "int"));
        InventoryTables.Fields.put("Good", new Field("Good", "nchar", 32));
        InventoryTables.Fields.put("Count", new Field("Count", "money"));
        InventoryTables.Fields.put("Unit", new Field("Unit", "nchar", 32));
        InventoryTables.Fields.put("Coef", new Field("Coef", "money"));
        // Price takes the place of the BasePrice and Sum pair of the sale line tables; there is no
        // Sum here.
        InventoryTables.Fields.put("Price", new Field("Price", "money"));
        InventoryTables.Fields.put("Form", new Field("Form", "nvarchar", 50));
        InventoryTables.Fields.put("FormAnswer", new Field("FormAnswer", "text"));
        InventoryTables.Fields.put("Requisites", new Field("Requisites", "text"));

        // Колонки, добавленные к 5.4 (их же добавляет DatabaseUpdater).
        InventoryTables.Fields.put("Index", new Field("Index", "int"));

        Tables.put(InventoryTables.Name, InventoryTables);




        Table Storages = new Table("Storages", 39);
        // The Storages ID is nvarchar 32, while the Storage column of Inventories is nchar 32.
        Storages.Fields.put("ID", new Field(true, "ID", "nvarchar", 32, -1));
        // Storages has no index on Sort.
        Storages.Fields.put("Sort", new Field("Sort", "int"));
        Storages.Fields.put("DESCR", new Field("DESCR", "nvarchar", 50));

        Tables.put(Storages.Name, Storages);




        Table PrnForms = new Table("PrnForms", 40);
        // PrnForms sets no Constraint, and none of its fields is built with the leading true
        // argument.
        PrnForms.Fields.put("DESCR", new Field("DESCR", "nvarchar", 30));
        // ObjectId is int here, whereas Photos.ObjectId is nchar 32.
        PrnForms.Fields.put("ObjectId", new Field("ObjectId", "int"));
        PrnForms.Fields.put("Body", new Field("Body", "ntext"));

        Tables.put(PrnForms.Name, PrnForms);




        Table DocReasons = new Table("DocReasons", 41);
        // Five columns form this key, so one ID may repeat for different firms, clients, contracts
        // or TableID values. ID is varchar 65, while most other ID columns in this schema are
        // nchar 32.
        DocReasons.Constraint = "PK_DocReasonsPK PRIMARY KEY (Firm,Client,Contract,ID,TableID)";
        DocReasons.Fields.put("ID", new Field("ID", "varchar", 65));
        // TableID is int, as in Properties, Messages and Requisites, and together with Firm,
        // Client and Contract it is part of the five-column key.
        DocReasons.Fields.put("TableID", new Field("TableID", "int"));
        DocReasons.Fields.put("DESCR", new Field("DESCR", "nvarchar", 50));
        DocReasons.Fields.put("Firm", new Field("Firm", "nchar", 32));
        DocReasons.Fields.put("Client", new Field("Client", "nchar", 32));
        DocReasons.Fields.put("Contract", new Field("Contract", "nchar", 32));
        DocReasons.Fields.put("Info", new Field("Info", "nvarchar", 50));
        // Sum is money, while the DocReasonTables line amounts are real.
        DocReasons.Fields.put("Sum", new Field("Sum", "money"));
        DocReasons.Fields.put("Extra", new Field("Extra", "text"));
        DocReasons.Fields.put("Sort", new Field("Sort", "int"));

        // Колонки, добавленные к 5.4 (их же добавляет DatabaseUpdater).
        DocReasons.Fields.put("Goods", new Field("Goods", "text"));
        DocReasons.Fields.put("CreditShipment", new Field("CreditShipment", "int"));
        // DateShipment is text, so ordering by it compares strings, and rows must share one format
        // for that order to follow the dates.
        DocReasons.Fields.put("DateShipment", new Field("DateShipment", "text"));

        Tables.put(DocReasons.Name, DocReasons);




        Table DocColumns = new Table("DocColumns", 42);
        // Each cell number appears once per document. Document is int, the same type as the int
        // IDs of the document tables.
        DocColumns.Constraint = "PK_DocColumnsPK PRIMARY KEY (Document,Cell)";
        // DbModel.loadCellInfo selects all rows of one Document, passing the number as a string
        // argument, and builds an array of exactly 10 cells from them.
        DocColumns.Fields.put("Document", new Field("Document", "int"));
        // Cell numbers may start at 0 or 1: if no row has Cell 0, loadCellInfo shifts every number
        // down by one. Rows 1, 2 and 3 fill slots 0, 1 and 2 and slots 3 to 9 stay empty; Cell 10
        // lands in slot 9 and Cell 11 is dropped, while if Cell 0 exists a Cell 10 is dropped
        // instead.
        DocColumns.Fields.put("Cell", new Field("Cell", "int"));
        DocColumns.Fields.put("Title", new Field("Title", "nvarchar", 50));

        DocColumns.Fields.put("Value", new Field("Value", "nvarchar", 100));
        // A NULL Color is read as 0xFFFFFF by loadCellInfo, and a NULL Title or Value as an empty
        // string.
        DocColumns.Fields.put("Color", new Field("Color", "int"));

        Tables.put(DocColumns.Name, DocColumns);


        // Таблицы 5.4, которых не было в 5.3.
        Table AnketaTables = new Table("AnketaTables", 20);
        // AnketaTables has no key or index, so the same Doc and Index pair can be stored twice;
        // Doc is int, the type of the Ankets ID, and the table takes number 20, between Ankets at
        // 19 and Reports at 21.
        AnketaTables.Fields.put("Index", new Field("Index", "int"));
        AnketaTables.Fields.put("Doc", new Field("Doc", "int"));
        AnketaTables.Fields.put("Good", new Field("Good", "nchar", 32));
        AnketaTables.Fields.put("FormAnswer", new Field("FormAnswer", "text"));

        Tables.put(AnketaTables.Name, AnketaTables);

        Table Photos = new Table("Photos", 36);
        // Photos sets no Constraint, and its ID is varchar 100 built without the leading true
        // argument.
        Photos.Fields.put("ID", new Field("ID","varchar",100));
        // ObjectId is nchar 32, the type of reference IDs such as Clients.ID, and ObjectType is an
        // int.
        Photos.Fields.put("ObjectId", new Field("ObjectId","nchar",32));
        Photos.Fields.put("ObjectType", new Field("ObjectType","int"));
        Photos.Fields.put("Path", new Field("Path", "text"));
        Photos.Fields.put("Sent", new Field("Sent", "bit"));
        // The OT index lists ObjectId first, so a lookup by ObjectId, or by ObjectId and
        // ObjectType, can use it, while a lookup by ObjectType or Path alone cannot.
        Photos.Index.add("OT ON Photos(ObjectId,ObjectType,Path)");

        Tables.put(Photos.Name, Photos);

        Table ClientGoods = new Table("ClientGoods", 45);
        ClientGoods.Fields.put("Client", new Field("Client", "nchar", 32));
        ClientGoods.Fields.put("Good", new Field("Good", "nchar", 32));
        ClientGoods.Fields.put("Code", new Field("Code", "nvarchar", 20));
        // ClientGoods has an index on (Client, Good) but no Constraint, so the same pair can hold
        // several Code rows, and a lookup by Client alone can still use the index.
        ClientGoods.Index.add("CGClientGood ON ClientGoods(Client, Good)");

        Tables.put(ClientGoods.Name, ClientGoods);

        Table GoodActions = new Table("GoodActions", 48);
        // Four columns form this key, so one document may hold the same good several times if each
        // row differs in Firm or Storage: rows (D, G, F, S1) and (D, G, F, S2) coexist, while a
        // second (D, G, F, S1) conflicts.
        GoodActions.Constraint = "PK_MovementGood PRIMARY KEY (Doc, Good, Firm, Storage)";
        // Doc is nchar 32 here, unlike the int Doc of the line tables, and each key column is
        // built with false and -1 like GoodRests.Good.
        GoodActions.Fields.put("Doc", new Field(false, "Doc", "nchar", 32, -1));
        GoodActions.Fields.put("Good", new Field(false, "Good", "nchar", 32, -1));
        GoodActions.Fields.put("Storage", new Field(false, "Storage", "nchar", 32, -1));
        GoodActions.Fields.put("Firm", new Field(false, "Firm", "nchar", 32, -1));
        // Count passes the sixth argument "0", like Goods.Acts and the HasItems columns.
        GoodActions.Fields.put("Count", new Field(false, "Count", "money", -1, -1, "0"));

        Tables.put(GoodActions.Name, GoodActions);

        Table Movements = new Table("Movements", 46);
        // Movements, Loads and Unloads declare identical header columns, each with FirmSource,
        // StorageSource, FirmDestination and StorageDestination as nchar 32, and none has Client,
        // Contract, Sum or DateFirstSave.
        Movements.Fields.put("ID", new Field(true, "ID", "int", -1, -1));
        Movements.Fields.put("Date", new Field("Date", "datetime"));
        Movements.Fields.put("Date", new Field("Date", "datetime"));
        Movements.Fields.put("ExtId", new Field("ExtId", "nchar", 32));
        Movements.Fields.put("FirmSource", new Field("FirmSource", "nchar", 32));
        Movements.Fields.put("StorageSource", new Field("StorageSource", "nchar", 32));
        Movements.Fields.put("FirmDestination", new Field("FirmDestination", "nchar", 32));
        Movements.Fields.put("StorageDestination", new Field("StorageDestination","nchar", 32));
        Movements.Fields.put("PriceType", new Field("PriceType", "nchar", 32));
        Movements.Fields.put("Comment", new Field("Comment", "nvarchar", 100));
        Movements.Fields.put("Sent", new Field("Sent", "bit"));
        Movements.Fields.put("Printed", new Field("Printed", "bit"));
        Movements.Fields.put("Passable", new Field("Passable", "bit"));
        Movements.Fields.put("Form", new Field("Form", "nvarchar", 50));
        Movements.Fields.put("FormAnswer", new Field("FormAnswer", "text"));
        Movements.Fields.put("Requisites", new Field("Requisites", "text"));
        Movements.Fields.put("BackgroundSend", new Field("BackgroundSend", "bit"));
        Movements.Fields.put("SentMessage", new Field("SentMessage", "text"));
        Movements.Fields.put("CreateDate", new Field("CreateDate", "datetime"));
        Movements.Fields.put("WorkTime", new Field("WorkTime", "int"));
        Movements.Fields.put("Task", new Field("Task", "nchar", 32));
        Movements.Fields.put("ReceivedNumber", new Field("ReceivedNumber", "nchar", 32));
        Movements.Fields.put("CreateDateTime", new Field("CreateDateTime", "datetime"));
        Movements.Fields.put("CreateLatitude", new Field("CreateLatitude", "double"));
        Movements.Fields.put("CreateLongitude", new Field("CreateLongitude", "double"));
        Movements.Fields.put("NumberSecond", new Field("NumberSecond", "nvarchar", 100));
        Movements.Fields.put("UniqueId", new Field("UniqueId", "text"));

        Tables.put(Movements.Name, Movements);

        Table MovementTables = new Table("MovementTables", 47);
        // Storage is a line column outside the (Doc, Good) key, so a movement cannot list one good
        // twice with different storages; the same holds for LoadTables and UnloadTables.
        MovementTables.Constraint = "PK_MovementGood PRIMARY KEY (Doc,Good)";
        // Index is declared first here and in LoadTables and UnloadTables, while InvoiceTables,
        // OrderTables, ReceiptInvoiceTables and InventoryTables add it later among other columns.
        MovementTables.Fields.put("Index", new Field("Index", "int"));
        MovementTables.Fields.put("Doc", new Field("Doc", "int"));
        MovementTables.Fields.put("Good", new Field("Good", "nchar", 32));
        MovementTables.Fields.put("Storage", new Field("Storage", "nchar", 32));
        MovementTables.Fields.put("Count", new Field("Count", "money"));
        MovementTables.Fields.put("Unit", new Field("Unit", "nchar", 32));
        MovementTables.Fields.put("Coef", new Field("Coef", "money"));
        MovementTables.Fields.put("Sum", new Field("Sum", "money"));
        MovementTables.Fields.put("Form", new Field("Form", "nvarchar", 50));
        MovementTables.Fields.put("FormAnswer", new Field("FormAnswer", "text"));
        MovementTables.Fields.put("Requisites", new Field("Requisites", "text"));

        Tables.put(MovementTables.Name, MovementTables);

        // Loads declares the same header columns as Movements, in the same order.
        Table Loads = new Table("Loads", 49);
        Loads.Fields.put("ID", new Field(true, "ID", "int", -1, -1));
        Loads.Fields.put("Date", new Field("Date", "datetime"));
        Loads.Fields.put("Date", new Field("Date", "datetime"));
        Loads.Fields.put("ExtId", new Field("ExtId", "nchar", 32));
        Loads.Fields.put("FirmSource", new Field("FirmSource", "nchar", 32));
        Loads.Fields.put("StorageSource", new Field("StorageSource", "nchar", 32));
        Loads.Fields.put("FirmDestination", new Field("FirmDestination", "nchar", 32));
        Loads.Fields.put("StorageDestination", new Field("StorageDestination","nchar", 32));
        Loads.Fields.put("PriceType", new Field("PriceType", "nchar", 32));
        Loads.Fields.put("Comment", new Field("Comment", "nvarchar", 100));
        Loads.Fields.put("Sent", new Field("Sent", "bit"));
        Loads.Fields.put("Printed", new Field("Printed", "bit"));
        Loads.Fields.put("Passable", new Field("Passable", "bit"));
        Loads.Fields.put("Form", new Field("Form", "nvarchar", 50));
        Loads.Fields.put("FormAnswer", new Field("FormAnswer", "text"));
        Loads.Fields.put("Requisites", new Field("Requisites", "text"));
        Loads.Fields.put("BackgroundSend", new Field("BackgroundSend", "bit"));
        Loads.Fields.put("SentMessage", new Field("SentMessage", "text"));
        Loads.Fields.put("CreateDate", new Field("CreateDate", "datetime"));
        Loads.Fields.put("WorkTime", new Field("WorkTime", "int"));
        Loads.Fields.put("Task", new Field("Task", "nchar", 32));
        Loads.Fields.put("ReceivedNumber", new Field("ReceivedNumber", "nchar", 32));
        Loads.Fields.put("CreateDateTime", new Field("CreateDateTime", "datetime"));
        Loads.Fields.put("CreateLatitude", new Field("CreateLatitude", "double"));
        Loads.Fields.put("CreateLongitude", new Field("CreateLongitude", "double"));
        Loads.Fields.put("NumberSecond", new Field("NumberSecond", "nvarchar", 100));
        Loads.Fields.put("UniqueId", new Field("UniqueId", "text"));

        Tables.put(Loads.Name, Loads);

        // LoadTables repeats MovementTables column for column, with its key named PK_LoadGood.
        Table LoadTables = new Table("LoadTables", 50);
        LoadTables.Constraint = "PK_LoadGood PRIMARY KEY (Doc,Good)";
        LoadTables.Fields.put("Index", new Field("Index", "int"));
        LoadTables.Fields.put("Doc", new Field("Doc", "int"));
        LoadTables.Fields.put("Good", new Field("Good", "nchar", 32));
        LoadTables.Fields.put("Storage", new Field("Storage", "nchar", 32));
        LoadTables.Fields.put("Count", new Field("Count", "money"));
        LoadTables.Fields.put("Unit", new Field("Unit", "nchar", 32));
        LoadTables.Fields.put("Coef", new Field("Coef", "money"));
        LoadTables.Fields.put("Sum", new Field("Sum", "money"));
        LoadTables.Fields.put("Form", new Field("Form", "nvarchar", 50));
        LoadTables.Fields.put("FormAnswer", new Field("FormAnswer", "text"));
        LoadTables.Fields.put("Requisites", new Field("Requisites", "text"));

        Tables.put(LoadTables.Name, LoadTables);

        // Unloads declares the same header columns as Movements and Loads.
        Table Unloads = new Table("Unloads", 51);
        Unloads.Fields.put("ID", new Field(true, "ID", "int", -1, -1));
        Unloads.Fields.put("Date", new Field("Date", "datetime"));
        Unloads.Fields.put("Date", new Field("Date", "datetime"));
        Unloads.Fields.put("ExtId", new Field("ExtId", "nchar", 32));
        Unloads.Fields.put("FirmSource", new Field("FirmSource", "nchar", 32));
        Unloads.Fields.put("StorageSource", new Field("StorageSource", "nchar", 32));
        Unloads.Fields.put("FirmDestination", new Field("FirmDestination", "nchar", 32));
        Unloads.Fields.put("StorageDestination", new Field("StorageDestination","nchar", 32));
        Unloads.Fields.put("PriceType", new Field("PriceType", "nchar", 32));
        Unloads.Fields.put("Comment", new Field("Comment", "nvarchar", 100));
        Unloads.Fields.put("Sent", new Field("Sent", "bit"));
        Unloads.Fields.put("Printed", new Field("Printed", "bit"));
        Unloads.Fields.put("Passable", new Field("Passable", "bit"));
        Unloads.Fields.put("Form", new Field("Form", "nvarchar", 50));
        Unloads.Fields.put("FormAnswer", new Field("FormAnswer", "text"));
        Unloads.Fields.put("Requisites", new Field("Requisites", "text"));
        Unloads.Fields.put("BackgroundSend", new Field("BackgroundSend", "bit"));
        Unloads.Fields.put("SentMessage", new Field("SentMessage", "text"));
        Unloads.Fields.put("CreateDate", new Field("CreateDate", "datetime"));
        Unloads.Fields.put("WorkTime", new Field("WorkTime", "int"));
        Unloads.Fields.put("Task", new Field("Task", "nchar", 32));
        Unloads.Fields.put("ReceivedNumber", new Field("ReceivedNumber", "nchar", 32));
        Unloads.Fields.put("CreateDateTime", new Field("CreateDateTime", "datetime"));
        Unloads.Fields.put("CreateLatitude", new Field("CreateLatitude", "double"));
        Unloads.Fields.put("CreateLongitude", new Field("CreateLongitude", "double"));
        Unloads.Fields.put("NumberSecond", new Field("NumberSecond", "nvarchar", 100));
        Unloads.Fields.put("UniqueId", new Field("UniqueId", "text"));

        Tables.put(Unloads.Name, Unloads);

        // UnloadTables repeats MovementTables column for column, with its key named PK_UnloadGood.
        Table UnloadTables = new Table("UnloadTables", 52);
        UnloadTables.Constraint = "PK_UnloadGood PRIMARY KEY (Doc,Good)";
        UnloadTables.Fields.put("Index", new Field("Index", "int"));
        UnloadTables.Fields.put("Doc", new Field("Doc", "int"));
        UnloadTables.Fields.put("Good", new Field("Good", "nchar", 32));
        UnloadTables.Fields.put("Storage", new Field("Storage", "nchar", 32));
        UnloadTables.Fields.put("Count", new Field("Count", "money"));
        UnloadTables.Fields.put("Unit", new Field("Unit", "nchar", 32));
        UnloadTables.Fields.put("Coef", new Field("Coef", "money"));
        UnloadTables.Fields.put("Sum", new Field("Sum", "money"));
        UnloadTables.Fields.put("Form", new Field("Form", "nvarchar", 50));
        UnloadTables.Fields.put("FormAnswer", new Field("FormAnswer", "text"));
        UnloadTables.Fields.put("Requisites", new Field("Requisites", "text"));

        Tables.put(UnloadTables.Name, UnloadTables);

        // Every Labels column is text, and Labels has neither Constraint nor index; DESCR is the
        // only field in this constructor built with true and just a name and a type.
        Table Labels = new Table("Labels", 55);
        Labels.Fields.put("ID", new Field("ID", "text"));
        Labels.Fields.put("Good", new Field("Good", "text"));
        Labels.Fields.put("DESCR", new Field(true, "DESCR", "text"));
        Labels.Fields.put("Unit", new Field("Unit", "text"));
        Labels.Fields.put("Storage", new Field("Storage", "text"));
        Labels.Fields.put("Firm", new Field("Firm", "text"));

        Tables.put(Labels.Name, Labels);

        Table DocReasonTables = new Table("DocReasonTables", 57);
        DocReasonTables.Constraint = "PK_DocReasonGood PRIMARY KEY ([Index],[Doc])";
        DocReasonTables.Fields.put("Index", new Field("Index" , "int"));
        // Doc is text here, unlike the int Doc of the other line tables, and the amounts Count,
        // Coef, Sum and DiscountSum are real, not money.
        DocReasonTables.Fields.put("Doc", new Field("Doc" , "text"));
        // Good and Storage are text here rather than the nchar 32 of the other line tables.
        DocReasonTables.Fields.put("Good", new Field("Good" , "text"));
        DocReasonTables.Fields.put("Storage", new Field("Storage" , "text"));
        DocReasonTables.Fields.put("Count", new Field("Count" , "real"));
        DocReasonTables.Fields.put("Unit", new Field("Unit" , "text"));
        DocReasonTables.Fields.put("PriceType", new Field("PriceType" , "text"));
        DocReasonTables.Fields.put("Coef", new Field("Coef" , "real"));
        DocReasonTables.Fields.put("Sum", new Field("Sum" , "real"));
        DocReasonTables.Fields.put("Discount", new Field("Discount" , "text"));
        DocReasonTables.Fields.put("DiscountSum", new Field("DiscountSum" , "real"));
        // MarkingCodes is text and occurs only in this table.
        DocReasonTables.Fields.put("MarkingCodes", new Field("MarkingCodes" , "text"));

        Tables.put(DocReasonTables.Name, DocReasonTables);

        Table OrderStatuses = new Table("OrderStatuses", 58);
        // Every column here is text except Sort and Completed, which are int.
        OrderStatuses.Fields.put("Order", new Field("Order", "text"));
        OrderStatuses.Fields.put("Client", new Field("Client", "text"));
        // The Fields keys here are Id and Descr, not the ID and DESCR spelling the other tables
        // use.
        OrderStatuses.Fields.put("Id", new Field("Id", "text"));
        OrderStatuses.Fields.put("Descr", new Field("Descr", "text"));
        OrderStatuses.Fields.put("Info", new Field("Info", "text"));
        OrderStatuses.Fields.put("Link", new Field("Link", "text"));
        // Time is text, so ordering by it compares strings, while Sort gives a numeric order.
        OrderStatuses.Fields.put("Time", new Field("Time", "text"));
        OrderStatuses.Fields.put("Sort", new Field("Sort", "int"));
        OrderStatuses.Fields.put("Completed", new Field("Completed", "int"));
        // Order is an SQLite keyword, so the index text writes it as [Order]; any other raw SQL
        // text naming this column needs the same brackets.
        OrderStatuses.Index.add("OrderStatuses_Order ON OrderStatuses([Order])");

        // OrderStatuses has no Constraint, so several status rows may share one Order value; the
        // index on Order serves lookups by order.
        Tables.put(OrderStatuses.Name, OrderStatuses);
    }

}
