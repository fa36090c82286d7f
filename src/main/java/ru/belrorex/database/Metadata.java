/*
 * Fills the inherited Tables collection with a full relational schema, built in one constructor
 * with no other logic. Each block creates a Table from a name and an integer and stores Field
 * objects in its Fields under their own Name. Some blocks also set a Constraint string naming a
 * composite primary key or add "name ON table(columns)" strings to Index, and every block ends by
 * putting the Table into Tables under its Name. The locals t and f are reused from block to block,
 * so each line lands in whichever Table was last assigned to t. The only place that reads earlier
 * results back is the SalesHelp block, which takes column lengths from the already registered
 * Clients and Goods entries, so those two blocks must run before it.
 */
package ru.belrorex.database;

/**
 * The class declares no members besides the constructor. Everything it describes is written into
 * structures it inherits, so code that reads the schema reads those inherited members after
 * construction.
 */
public class Metadata extends ru.drarilix.multiversion.database.Metadata {
    /**
     * Tables are registered in block order, from Firms to OrderStatuses. Blocks can be reordered
     * without changing their content, with one exception: SalesHelp must still follow Clients and
     * Goods, because it looks them up in Tables by name and would find no entry if it ran first. A
     * block that lost its closing Tables.put would build a Table that nothing else can reach.
     */
    public Metadata() {
        // t is reassigned at the start of every block and handed to Tables.put at its end. In
        // between, every Fields.put, Constraint assignment and Index.add applies to the current
        // table. Moving a line past the next new Table(...) assignment therefore moves that column
        // or index into a different table.
        Table t;
        // f only carries each Field from its construction to the put on the same line and is never
        // read again, so each field line is independent of the one before it.
        Field f;

        // The integer given with each table name runs from 0 to 52 and then from 55 to 58. The
        // numbers 5, 53 and 54 are not used, and no number is repeated, so a new block keeps the
        // numbers distinct by taking one that does not appear in this list.
        t = new Table("Firms",0);
        // The form with a leading boolean and trailing -1 is used for the ID of tables that set no
        // Constraint. No table here combines a true-flagged field with a Constraint string; tables
        // keyed by a composite Constraint (Contracts, Units, Tasks and others below) declare ID
        // with the plain name, type, length form instead.
        f = new Field(true, "ID", "nchar", 32, -1);                                       t.Fields.put(f.Name, f);
        // In the plain form the arguments are name, SQL type and, for character types, a length.
        // Columns of fixed-size types such as int, bit, money or datetime are built with two
        // arguments and no length.
        f = new Field("DESCR", "nvarchar", 50   );                                        t.Fields.put(f.Name, f);
        f = new Field("Sort", "int"             );                                   t.Fields.put(f.Name, f);
        f = new Field("UseVAT", "bit"             );                                 t.Fields.put(f.Name, f);
        f = new Field("OfficialName", "nvarchar", 150  );                                 t.Fields.put(f.Name, f);
        f = new Field("PaymentReq", "nvarchar", 200  );                                   t.Fields.put(f.Name, f);
        f = new Field("OfficialAddress", "nvarchar", 100  );                              t.Fields.put(f.Name, f);
        // INN and KPP are nchar 20 here and in Clients, but nvarchar 20 in NewClients, so the same
        // value can sit in columns of different types across those tables.
        f = new Field("INN", "nchar", 20      );                                  t.Fields.put(f.Name, f);
        f = new Field("KPP", "nchar", 20      );                                  t.Fields.put(f.Name, f);
        f = new Field("RegistrationCert", "nvarchar", 50   );                             t.Fields.put(f.Name, f);
        f = new Field("Rukovod", "nvarchar", 50   );                                      t.Fields.put(f.Name, f);
        f = new Field("Predprin", "nvarchar", 50   );                                     t.Fields.put(f.Name, f);
        f = new Field("Bookkeeper", "nvarchar", 50   );                                   t.Fields.put(f.Name, f);
        f = new Field("OKPO", "nchar", 10      );                                 t.Fields.put(f.Name, f);
        // The Gruz-prefixed group repeats OfficialName, PaymentReq, OfficialAddress, INN, KPP and
        // OKPO with the same types and lengths as the unprefixed columns above (150, 200, 100, 20,
        // 20, 10). One Firms row can therefore hold two independent sets of these values.
        f = new Field("GruzOfficialName", "nvarchar", 150  );                             t.Fields.put(f.Name, f);
        f = new Field("GruzPaymentReq", "nvarchar", 200  );                               t.Fields.put(f.Name, f);
        f = new Field("GruzOfficialAddress", "nvarchar", 100  );                          t.Fields.put(f.Name, f);
        f = new Field("GruzINN", "nchar", 20      );                              t.Fields.put(f.Name, f);
        f = new Field("GruzKPP", "nchar", 20      );                              t.Fields.put(f.Name, f);
        f = new Field("GruzOKPO", "nchar", 10      );                             t.Fields.put(f.Name, f);
        // Prefix is declared three characters wide, the narrowest character column in Firms, so
        // any value longer than three characters exceeds its declared size.
        f = new Field("Prefix", "nchar", 3       );                                t.Fields.put(f.Name, f);
        // A text field takes no length argument, so PaymentReqDetails has no declared size limit,
        // unlike the 200-character PaymentReq above it.
        f = new Field("PaymentReqDetails","text");                                        t.Fields.put(f.Name, f);

        // Tables is keyed by the table name. Every name used in this constructor is different, so
        // no two blocks share a key.
        Tables.put(t.Name, t);

        // Clients has the widest column list among the nchar-ID tables. PARENT is declared with
        // the same nchar 32 as ID, so any client ID value fits in it, and IsGroup is a bit beside
        // it.
        t = new Table("Clients"            ,1);
        f = new Field(true, "ID", "nchar", 32, -1);                        t.Fields.put(f.Name, f);
        f = new Field("Sort", "int"             );                                   t.Fields.put(f.Name, f);
        f = new Field("DESCR", "nvarchar", 50   );                                        t.Fields.put(f.Name, f);
        f = new Field("PARENT", "nchar", 32       );                                  t.Fields.put(f.Name, f);
        f = new Field("IsGroup", "bit"             );                                t.Fields.put(f.Name, f);
        f = new Field("Address", "nvarchar", 100  );                                      t.Fields.put(f.Name, f);
        // Debt is declared as nvarchar 45, both here and in Contracts, while amounts such as Sum
        // in the document tables use money.
        f = new Field("Debt", "nvarchar", 45   );                                         t.Fields.put(f.Name, f);
        // PriceType, Discount and Firm are nchar 32, the same width as the IDs of PriceTypes,
        // Discounts and Firms, so any ID from those tables fits in these columns without
        // truncation.
        f = new Field("PriceType", "nchar", 32      );                                t.Fields.put(f.Name, f);
        f = new Field("Comment", "nvarchar", 100  );                                      t.Fields.put(f.Name, f);
        f = new Field("OfficialName", "nvarchar", 150  );                                 t.Fields.put(f.Name, f);
        f = new Field("Gruzopoluch", "nvarchar", 150  );                                  t.Fields.put(f.Name, f);
        f = new Field("PaymentReq", "nvarchar", 200  );                                   t.Fields.put(f.Name, f);
        f = new Field("OfficialAddress", "nvarchar", 100  );                              t.Fields.put(f.Name, f);
        f = new Field("INN", "nchar", 20      );                                  t.Fields.put(f.Name, f);
        f = new Field("KPP", "nchar", 20      );                                  t.Fields.put(f.Name, f);
        f = new Field("Color", "int"             );                                   t.Fields.put(f.Name, f);
        f = new Field("Label", "bit"             );                                   t.Fields.put(f.Name, f);
        f = new Field("Discount", "nchar", 32       );                                t.Fields.put(f.Name, f);
        f = new Field("Firm", "nchar",32       );                           t.Fields.put(f.Name, f);
        f = new Field("PriceTypeNotEditable", "bit"             );                                t.Fields.put(f.Name, f);
        f = new Field("DiscountNotEditable", "bit"             );                                 t.Fields.put(f.Name, f);
        // Phone is nchar 60 here, while NewClients declares Phone as nvarchar 100, so a value that
        // fits there can be longer than this column's declared size.
        f = new Field("Phone", "nchar", 60        );                                  t.Fields.put(f.Name, f);
        f = new Field("Email", "nvarchar", 50);                                           t.Fields.put(f.Name, f);
        f = new Field("OKPO", "nchar", 10      );                                 t.Fields.put(f.Name, f);
        f = new Field("Form", "nvarchar", 50   );                                t.Fields.put(f.Name, f);
        // Latitude and Longitude use double. ClientsGPS declares the same two columns with the
        // same type beside an nchar 32 ID of the same shape as this table's.
        f = new Field("Latitude", "double"             );                                   t.Fields.put(f.Name, f);
        f = new Field("Longitude", "double"             );                                  t.Fields.put(f.Name, f);
        f = new Field("Extra", "nvarchar", 150  );                                        t.Fields.put(f.Name, f);
        f = new Field("LongDescr", "text"                  );                                        t.Fields.put(f.Name, f);
        f = new Field("Picture", "nvarchar", 100  );                                      t.Fields.put(f.Name, f);
        f = new Field("GruzAddress", "nvarchar", 100  );                                  t.Fields.put(f.Name, f);
        f = new Field("GruzOfficialAddress", "nvarchar", 100  );                          t.Fields.put(f.Name, f);
        f = new Field("GruzPaymentReq", "nvarchar", 200  );                               t.Fields.put(f.Name, f);
        // IsEndCustomer is int, unlike the bit columns IsGroup, Label, PriceTypeNotEditable and
        // DiscountNotEditable in this table, so its type does not restrict it to two values.
        f = new Field("IsEndCustomer", "int"             );                    t.Fields.put(f.Name, f);

        // Index entries are written as "name ON table(columns)". ClientsSort covers Sort alone.
        // GoodGroups, Goods and Contracts carry the same single-column Sort index under their own
        // names, while ClientSegments and Storages have a Sort column but no index on it.
        t.Index.add("ClientsSort ON Clients(Sort)");

        Tables.put(t.Name, t);

        // Contracts has no boolean-flagged field; a row's identity comes entirely from the
        // composite Constraint set next.
        t = new Table("Contracts",2);
        // The key spans Client, ID and Firm, so one contract ID may appear on several rows as long
        // as the client or the firm differs. For example, ID C1 for client A under firm F1 and ID
        // C1 for client A under firm F2 are both accepted, but a second row with A, C1 and F1 is
        // rejected.
        t.Constraint = "PK_ContractClient PRIMARY KEY (Client,ID,Firm)";

        f = new Field("ID", "nchar", 32);                                t.Fields.put(f.Name, f);
        f = new Field("Client", "nchar", 32 );                             t.Fields.put(f.Name, f);
        f = new Field("Firm", "nchar", 32 );                               t.Fields.put(f.Name, f);
        f = new Field("DESCR", "nvarchar", 50 );                                   t.Fields.put(f.Name, f);
        f = new Field("PriceType", "nchar", 32 );                                  t.Fields.put(f.Name, f);
        // Debt repeats the Clients declaration of nvarchar 45, and PriceType and Discount repeat
        // its nchar 32 widths, so a contract row holds values of its own for these client columns.
        f = new Field("Debt", "nvarchar", 45     );                                 t.Fields.put(f.Name, f);
        f = new Field("Discount", "nchar", 32 );                         t.Fields.put(f.Name, f);
        f = new Field("Sort", "int"            );                                 t.Fields.put(f.Name, f);

        t.Index.add("ContractsSort ON Contracts(Sort)");
        Tables.put(t.Name, t);

        // GoodGroups and ClientSegments declare the same five columns in the same order with the
        // same types; only GoodGroups gets a Sort index.
        t = new Table("GoodGroups", 3);

        f = new Field(true, "ID", "nchar", 32, -1);                      t.Fields.put(f.Name, f);
        f = new Field("Sort", "int"             );                  t.Fields.put(f.Name, f);
        f = new Field("DESCR", "nvarchar", 50);                           t.Fields.put(f.Name, f);
        f = new Field("PARENT", "nchar", 32);                             t.Fields.put(f.Name, f);
        // HasItems is one of three fields built with the six-argument form; the other two are
        // HasItems in ClientSegments and Count in GoodActions. All three pass false, -1 for both
        // sizes, and the trailing string "0".
        f = new Field(false, "HasItems", "bit", -1, -1, "0");             t.Fields.put(f.Name, f);
        t.Index.add("GoodGroupsSort ON GoodGroups(Sort)");
        Tables.put(t.Name, t);

        // DESCR in Goods is 100 characters wide, double the 50 used by Clients and GoodGroups, and
        // FullName below has the same 100.
        t = new Table("Goods",4);
        f = new Field(true, "ID", "nchar", 32, -1);                      t.Fields.put(f.Name, f);
        f = new Field("Sort", "int"             );                       t.Fields.put(f.Name, f);
        f = new Field("DESCR", "nvarchar", 100   );                         t.Fields.put(f.Name, f);
        f = new Field("Extra", "nvarchar", 150   );                         t.Fields.put(f.Name, f);
        f = new Field("FullName", "nvarchar", 100  );                                    t.Fields.put(f.Name, f);
        f = new Field("Fract", "bit"             );                                   t.Fields.put(f.Name, f);
        f = new Field("PriceEditable", "bit"             );                                    t.Fields.put(f.Name, f);
        // VATValue is the only float column in the constructor; amounts such as Price and Sum
        // elsewhere use money.
        f = new Field("VATValue", "float"             );                                     t.Fields.put(f.Name, f);
        f = new Field("Picture", "nvarchar", 100  );                                      t.Fields.put(f.Name, f);
        f = new Field("Color", "int"             );                                   t.Fields.put(f.Name, f);
        f = new Field("Country", "nvarchar", 50   );                                      t.Fields.put(f.Name, f);
        f = new Field("GTD", "nvarchar", 30   );                                         t.Fields.put(f.Name, f);
        f = new Field("Form", "nvarchar", 50   );                                t.Fields.put(f.Name, f);
        f = new Field("LongDescr", "text"                  );                                    t.Fields.put(f.Name, f);
        // CountryCode is char 3. Together with Units.Code it is one of only two plain char columns
        // here, while Country beside it is nvarchar up to 50.
        f = new Field("CountryCode", "char", 3       );                           t.Fields.put(f.Name, f);
        // IsMarkable and IsAvailableForSale are int rather than bit, the same choice as
        // IsEndCustomer in Clients.
        f = new Field("IsMarkable", "int"             );                         t.Fields.put(f.Name, f);
        f = new Field("IsAvailableForSale", "int"             );                  t.Fields.put(f.Name, f);

        t.Index.add("GoodsSort ON Goods(Sort)");
        Tables.put(t.Name, t);

        // GoodRests is numbered 6, and no table uses 5. It sets no Constraint, so nothing in the
        // schema stops two rows with the same Good, Firm, Storage and Type. Its one index,
        // GoodRestsGood, covers Good alone.
        t = new Table("GoodRests",6);
        // Good is built with the boolean form and false, as are the four key columns of
        // GoodActions. Every other Good column in this constructor uses the plain form.
        f = new Field(false, "Good", "nchar", 32, -1);                                   t.Fields.put(f.Name, f);
        f = new Field("Firm", "nchar" ,32     );                                          t.Fields.put(f.Name, f);
        f = new Field("Storage", "nchar", 32  );                        t.Fields.put(f.Name, f);
        // Rest is money, the same type as Count in the document line tables, so quantities with
        // fractional parts can be stored.
        f = new Field("Rest", "money"              );                                      t.Fields.put(f.Name, f);
        f = new Field("Type", "int"              );                                       t.Fields.put(f.Name, f);
        t.Index.add("GoodRestsGood ON GoodRests(Good)");
        Tables.put(t.Name, t);

        // Units is keyed by Good plus ID, so unit IDs only need to be unique within one good.
        // Goods G1 and G2 may each have a unit with ID U1, but G1 cannot have two U1 rows.
        t = new Table("Units",7);
        t.Constraint = "PK_GoodUnit PRIMARY KEY (Good,ID)";

        f = new Field("ID", "nchar", 32        );                                      t.Fields.put(f.Name, f);
        f = new Field("Good", "nchar", 32      );                                      t.Fields.put(f.Name, f);
        f = new Field("DESCR", "nvarchar", 10       );                                          t.Fields.put(f.Name, f);
        // Type is the only tinyint column in the constructor.
        f = new Field("Type", "tinyint"         );                                           t.Fields.put(f.Name, f);
        // Coef and Weight are money. Coef is also a column of the document line tables, where it
        // is money too, except in DocReasonTables, which declares it real.
        f = new Field("Coef", "money"         );                                              t.Fields.put(f.Name, f);
        // BarCode is variable-length text up to 30 characters, while Code below is fixed char 4.
        f = new Field("BarCode", "nvarchar", 30   );                                         t.Fields.put(f.Name, f);
        f = new Field("Weight", "money"         );                                            t.Fields.put(f.Name, f);
        f = new Field("Code", "char", 4       );                                          t.Fields.put(f.Name, f);

        Tables.put(t.Name, t);

        // Agents, Discounts and PriceTypes are small tables keyed by a flagged nchar 32 ID. That
        // width matches the PriceType and Discount reference columns in Clients, Contracts and the
        // document headers.
        t = new Table("Agents",8);
        f = new Field(true, "ID", "nchar", 32, -1);                              t.Fields.put(f.Name, f);
        f = new Field("DESCR", "nvarchar", 50 );                                        t.Fields.put(f.Name, f);
        Tables.put(t.Name, t);

        t = new Table("Discounts",9);
        f = new Field(true, "ID", "nchar", 32, -1);                              t.Fields.put(f.Name, f);
        // Discount here is money, while the Discount columns of Clients, Contracts and the
        // document headers are nchar 32, this table's ID width. The line tables hold Discount as
        // text.
        f = new Field("Discount", "money"        );                                         t.Fields.put(f.Name, f);
        f = new Field("DESCR", "nvarchar", 25   );                                         t.Fields.put(f.Name, f);
        Tables.put(t.Name, t);

        // DESCR in PriceTypes is 25 characters, the same as in Discounts and half the 50 used by
        // Agents.
        t = new Table("PriceTypes",10);
        f = new Field(true, "ID", "nchar", 32, -1);                              t.Fields.put(f.Name, f);
        f = new Field("DESCR", "nvarchar", 25    );                                        t.Fields.put(f.Name, f);
        Tables.put(t.Name, t);

        t = new Table("Prices",11);
        // The key is Good plus PriceType, so a good has at most one Price per price type. Rows for
        // G1 under two different price types coexist, but a second row for G1 under the same price
        // type is rejected rather than stored as another price.
        t.Constraint = "PK_GoodPriceType PRIMARY KEY (Good,PriceType)";
        f = new Field("Good", "nchar", 32  );                             t.Fields.put(f.Name, f);
        f = new Field("PriceType", "nchar", 32  );                             t.Fields.put(f.Name, f);
        f = new Field("Price", "money"        );                            t.Fields.put(f.Name, f);
        Tables.put(t.Name, t);

        // Invoices is the first of eleven tables whose ID is an int built with the boolean form
        // and two -1 sizes. The eleven are Invoices, Orders, ReceiptInvoices, PKOs, Ankets,
        // NewClients, TaskReports, Inventories, Movements, Loads and Unloads. The other flagged
        // IDs in this constructor are character columns.
        t = new Table("Invoices",12);
        f = new Field(true, "ID", "int", -1, -1);                                    t.Fields.put(f.Name, f);
        f = new Field("Date", "datetime");                                          t.Fields.put(f.Name, f);
        // ExtId is nchar 32 next to the int ID, so a header row carries both an integer identifier
        // and a character one as wide as the catalogue IDs.
        f = new Field("ExtId", "nchar", 32   );                                       t.Fields.put(f.Name, f);
        f = new Field("Firm", "nchar", 32   );                                     t.Fields.put(f.Name, f);
        f = new Field("Client", "nchar", 32   );                                    t.Fields.put(f.Name, f);
        f = new Field("Contract", "nchar", 32);                                       t.Fields.put(f.Name, f);
        f = new Field("Storage", "nchar", 32  );                       t.Fields.put(f.Name, f);
        f = new Field("PriceType", "nchar", 32   );                                 t.Fields.put(f.Name, f);
        // Sum and PKOSum are money, the same type as the per-line Sum in InvoiceTables.
        f = new Field("Sum", "money"           );                                   t.Fields.put(f.Name, f);
        f = new Field("SelfDeliv", "bit"            );                             t.Fields.put(f.Name, f);
        f = new Field("Comment", "nvarchar", 100  );                                   t.Fields.put(f.Name, f);
        f = new Field("Sent", "bit"            );                                   t.Fields.put(f.Name, f);
        f = new Field("Printed", "bit"            );                                  t.Fields.put(f.Name, f);
        f = new Field("Passable", "bit"            );                                 t.Fields.put(f.Name, f);
        f = new Field("PKOSum", "money"           );                                 t.Fields.put(f.Name, f);
        // Delivery and Date are both datetime, while Tasks later keeps its dates as nvarchar text.
        f = new Field("Delivery", "datetime"       );                                  t.Fields.put(f.Name, f);
        f = new Field("Discount", "nchar", 32    );                                         t.Fields.put(f.Name, f);
        f = new Field("Form", "nvarchar", 50   );                                t.Fields.put(f.Name, f);
        f = new Field("FormAnswer", "text"       );                                         t.Fields.put(f.Name, f);
        f = new Field("Requisites", "text"       );                                         t.Fields.put(f.Name, f);
        f = new Field("BackgroundSend", "bit"    );                                           t.Fields.put(f.Name, f);
        f = new Field("SentMessage", "text"       );                                           t.Fields.put(f.Name, f);

        // CreateDate and CreateDateTime are both datetime, and CreateLatitude and CreateLongitude
        // below are double like Clients.Latitude. The run from BackgroundSend through UniqueId
        // recurs in the other int-ID header tables, with some of its columns left out in Ankets,
        // NewClients and TaskReports.
        f = new Field("CreateDate", "datetime"       );            t.Fields.put(f.Name, f);
        f = new Field("WorkTime", "int"       );            t.Fields.put(f.Name, f);
        f = new Field("Task", "nchar", 32);                          t.Fields.put(f.Name, f);
        f = new Field("ReceivedNumber", "nchar", 32   );                                   t.Fields.put(f.Name, f);
        f = new Field("PrintedCheck","text"       );                                            t.Fields.put(f.Name, f);
        f = new Field("CreateDateTime", "datetime"       );                                   t.Fields.put(f.Name, f);
        f = new Field("CreateLatitude", "double"             );                                   t.Fields.put(f.Name, f);
        f = new Field("CreateLongitude", "double"             );                                  t.Fields.put(f.Name, f);
        f = new Field("NumberSecond","nvarchar", 100 );                                       t.Fields.put(f.Name, f);
        f = new Field("PaymentType", "int"             );                                    t.Fields.put(f.Name, f);
        f = new Field("BankCard","text"              );                                           t.Fields.put(f.Name, f);
        // UniqueId is text and is the last column declared in each of the eleven int-ID header
        // tables; DocReasons67 also ends with it.
        f = new Field("UniqueId","text"              );                                           t.Fields.put(f.Name, f);

        Tables.put(t.Name, t);

        // OrderTables repeats this column list one for one with the same types. A column added to
        // one of the two line tables and not the other makes them diverge.
        t = new Table("InvoiceTables",13);
        // The key is Doc plus Good, so one document holds a given good on at most one row. Adding
        // good G1 twice to invoice 7 is rejected on the second row, so a further quantity of G1
        // for invoice 7 can only go into the existing row's Count.
        t.Constraint = "PK_InvoiceGood PRIMARY KEY (Doc,Good)";
        // Index is an int column outside the key here. DocReasonTables below does put its Index
        // column in a key and has to bracket the name there.
        f = new Field("Index", "int"       );                                                t.Fields.put(f.Name, f);
        // Doc is int, the same type as the int ID of Invoices, so an invoice ID fits in it
        // unchanged.
        f = new Field("Doc", "int"         );                                                t.Fields.put(f.Name, f);
        f = new Field("Good", "nchar", 32    );                                          t.Fields.put(f.Name, f);
        f = new Field("Storage", "nchar", 32  );                        t.Fields.put(f.Name, f);
        f = new Field("Count", "money"       );                                       t.Fields.put(f.Name, f);
        f = new Field("Unit", "nchar", 32    );                                     t.Fields.put(f.Name, f);
        // PriceTypeGood is nchar 32, like PriceType on the header, so a line can hold a price type
        // of its own; it is not part of the key.
        f = new Field("PriceTypeGood", "nchar", 32   );                             t.Fields.put(f.Name, f);
        f = new Field("Coef", "money"      );                            t.Fields.put(f.Name, f);
        f = new Field("BasePrice", "money"   );                                     t.Fields.put(f.Name, f);
        f = new Field("Sum", "money"   );                                     t.Fields.put(f.Name, f);
        // ClientRest is decimal, a type used only here and in OrderTables, while Count, Coef,
        // BasePrice and Sum around it are money.
        f = new Field("ClientRest", "decimal"    );                                       t.Fields.put(f.Name, f);
        f = new Field("Form", "nvarchar", 50   );                                t.Fields.put(f.Name, f);
        f = new Field("FormAnswer", "text"       );                                         t.Fields.put(f.Name, f);
        f = new Field("Bonus", "money"         );                                     t.Fields.put(f.Name, f);
        f = new Field("Facing", "money"         );                                     t.Fields.put(f.Name, f);

        f = new Field("Requisites", "text"       );                                         t.Fields.put(f.Name, f);

        // Discount is text on the line, unlike the nchar 32 Discount on the Invoices header, and
        // DiscountSum is real rather than money. The same pair appears in OrderTables and
        // DocReasonTables.
        f = new Field("Discount", "text"); t.Fields.put(f.Name, f);
        f = new Field("DiscountSum", "real"); t.Fields.put(f.Name, f);
        // Series is text and appears in InvoiceTables, OrderTables and ReceiptInvoiceTables.
        f = new Field("Series", "text"           );                              t.Fields.put(f.Name, f);

        Tables.put(t.Name, t);

        // Orders repeats the Invoices column list in the same order with the same types, from the
        // int ID to UniqueId.
        t = new Table("Orders",14);
        f = new Field(true, "ID", "int", -1, -1);                                    t.Fields.put(f.Name, f);

        f = new Field("Date", "datetime");                                          t.Fields.put(f.Name, f);
        f = new Field("ExtId", "nchar", 32   );                                       t.Fields.put(f.Name, f);
        f = new Field("Firm", "nchar", 32   );                                     t.Fields.put(f.Name, f);
        f = new Field("Client", "nchar", 32   );                                    t.Fields.put(f.Name, f);
        f = new Field("Contract", "nchar", 32);                                       t.Fields.put(f.Name, f);
        f = new Field("Storage", "nchar", 32  );                       t.Fields.put(f.Name, f);
        f = new Field("PriceType", "nchar", 32   );                                 t.Fields.put(f.Name, f);
        f = new Field("Sum", "money"           );                                   t.Fields.put(f.Name, f);
        f = new Field("SelfDeliv", "bit"            );                             t.Fields.put(f.Name, f);
        f = new Field("Comment", "nvarchar", 100  );                                   t.Fields.put(f.Name, f);
        f = new Field("Sent", "bit"            );                                   t.Fields.put(f.Name, f);
        f = new Field("Printed", "bit"            );                                  t.Fields.put(f.Name, f);
        f = new Field("Passable", "bit"            );                                 t.Fields.put(f.Name, f);
        f = new Field("PKOSum", "money"           );                                 t.Fields.put(f.Name, f);
        f = new Field("Delivery", "datetime"       );                                  t.Fields.put(f.Name, f);
        f = new Field("Discount", "nchar", 32    );                                         t.Fields.put(f.Name, f);

        f = new Field("Form", "nvarchar", 50   );                                t.Fields.put(f.Name, f);
        f = new Field("FormAnswer", "text"       );                                         t.Fields.put(f.Name, f);
        f = new Field("Requisites", "text"       );                                         t.Fields.put(f.Name, f);
        f = new Field("BackgroundSend", "bit"    );                                           t.Fields.put(f.Name, f);
        f = new Field("SentMessage", "text"       );                                           t.Fields.put(f.Name, f);

        f = new Field("CreateDate", "datetime"       );            t.Fields.put(f.Name, f);
        f = new Field("WorkTime", "int"       );            t.Fields.put(f.Name, f);
        f = new Field("Task", "nchar", 32);                          t.Fields.put(f.Name, f);
        f = new Field("ReceivedNumber", "nchar", 32   );                                   t.Fields.put(f.Name, f);
        f = new Field("PrintedCheck","text"       );                                            t.Fields.put(f.Name, f);
        f = new Field("CreateDateTime", "datetime"       );                                   t.Fields.put(f.Name, f);
        f = new Field("CreateLatitude", "double"             );                                   t.Fields.put(f.Name, f);
        f = new Field("CreateLongitude", "double"             );                                  t.Fields.put(f.Name, f);
        f = new Field("NumberSecond","nvarchar", 100 );                                       t.Fields.put(f.Name, f);
        f = new Field("PaymentType", "int"             );                                    t.Fields.put(f.Name, f);
        f = new Field("BankCard","text"              );                                           t.Fields.put(f.Name, f);
        f = new Field("UniqueId","text"              );                                           t.Fields.put(f.Name, f);

        Tables.put(t.Name, t);

        // OrderTables uses the same (Doc, Good) key under its own constraint name, and its int Doc
        // matches the int ID of Orders.
        t = new Table("OrderTables",15);
        t.Constraint = "PK_OrderGood PRIMARY KEY (Doc,Good)";
        f = new Field("Index", "int"       );                                                t.Fields.put(f.Name, f);
        f = new Field("Doc", "int"         );                                                t.Fields.put(f.Name, f);
        f = new Field("Good", "nchar", 32    );                                          t.Fields.put(f.Name, f);
        f = new Field("Storage", "nchar", 32  );                        t.Fields.put(f.Name, f);
        f = new Field("Count", "money"       );                                       t.Fields.put(f.Name, f);
        f = new Field("Unit", "nchar", 32    );                                     t.Fields.put(f.Name, f);
        f = new Field("PriceTypeGood", "nchar", 32   );                             t.Fields.put(f.Name, f);
        f = new Field("Coef", "money"      );                            t.Fields.put(f.Name, f);
        f = new Field("BasePrice", "money"   );                                     t.Fields.put(f.Name, f);
        f = new Field("Sum", "money"   );                                     t.Fields.put(f.Name, f);
        f = new Field("ClientRest", "decimal"    );                                       t.Fields.put(f.Name, f);
        f = new Field("Form", "nvarchar", 50   );                                t.Fields.put(f.Name, f);
        f = new Field("FormAnswer", "text"       );                                         t.Fields.put(f.Name, f);
        f = new Field("Bonus", "money"         );                                     t.Fields.put(f.Name, f);
        f = new Field("Facing", "money"         );                                     t.Fields.put(f.Name, f);

        f = new Field("Requisites", "text"       );                                         t.Fields.put(f.Name, f);

        f = new Field("Discount", "text"); t.Fields.put(f.Name, f);
        f = new Field("DiscountSum", "real"); t.Fields.put(f.Name, f);
        f = new Field("Series", "text"           );                              t.Fields.put(f.Name, f);
        Tables.put(t.Name, t);

        // ReceiptInvoices drops SelfDeliv, PKOSum and Delivery from the Invoices list and declares
        // Discount beside PriceType. The remaining columns and types match.
        t = new Table("ReceiptInvoices",16);
        f = new Field(true, "ID", "int", -1, -1);                                    t.Fields.put(f.Name, f);

        f = new Field("Date", "datetime");                                          t.Fields.put(f.Name, f);
        f = new Field("ExtId", "nchar", 32   );                                       t.Fields.put(f.Name, f);
        f = new Field("Firm", "nchar", 32   );                                     t.Fields.put(f.Name, f);
        f = new Field("Client", "nchar", 32   );                                    t.Fields.put(f.Name, f);
        f = new Field("Contract", "nchar", 32);                                       t.Fields.put(f.Name, f);
        f = new Field("Storage", "nchar", 32  );                       t.Fields.put(f.Name, f);
        f = new Field("PriceType", "nchar", 32   );                                 t.Fields.put(f.Name, f);
        f = new Field("Discount", "nchar", 32   );                                 t.Fields.put(f.Name, f);
        f = new Field("Sum", "money"           );                                   t.Fields.put(f.Name, f);
        f = new Field("Comment", "nvarchar", 100  );                                   t.Fields.put(f.Name, f);
        f = new Field("Sent", "bit"            );                                   t.Fields.put(f.Name, f);
        f = new Field("Printed", "bit"            );                                  t.Fields.put(f.Name, f);
        f = new Field("Passable", "bit"            );                                 t.Fields.put(f.Name, f);

        f = new Field("Form", "nvarchar", 50   );                                t.Fields.put(f.Name, f);
        f = new Field("FormAnswer", "text"       );                                         t.Fields.put(f.Name, f);
        f = new Field("Requisites", "text"       );                                         t.Fields.put(f.Name, f);
        f = new Field("BackgroundSend", "bit"    );                                           t.Fields.put(f.Name, f);
        f = new Field("SentMessage", "text"       );                                           t.Fields.put(f.Name, f);

        f = new Field("CreateDate", "datetime"       );            t.Fields.put(f.Name, f);
        f = new Field("WorkTime", "int"       );            t.Fields.put(f.Name, f);
        f = new Field("Task", "nchar", 32);                          t.Fields.put(f.Name, f);
        f = new Field("ReceivedNumber", "nchar", 32   );                                   t.Fields.put(f.Name, f);
        f = new Field("PrintedCheck","text"       );                                            t.Fields.put(f.Name, f);
        f = new Field("CreateDateTime", "datetime"       );                                   t.Fields.put(f.Name, f);
        f = new Field("CreateLatitude", "double"             );                                   t.Fields.put(f.Name, f);
        f = new Field("CreateLongitude", "double"             );                                  t.Fields.put(f.Name, f);
        f = new Field("NumberSecond","nvarchar", 100 );                                       t.Fields.put(f.Name, f);
        f = new Field("PaymentType", "int"             );                                    t.Fields.put(f.Name, f);
        f = new Field("BankCard","text"              );                                           t.Fields.put(f.Name, f);
        f = new Field("UniqueId","text"              );                                           t.Fields.put(f.Name, f);

        Tables.put(t.Name, t);

        // ReceiptInvoiceTables keeps the (Doc, Good) key but has no PriceTypeGood, ClientRest,
        // Facing, Discount or DiscountSum, and it declares Bonus before Unit rather than after
        // FormAnswer.
        t = new Table("ReceiptInvoiceTables",17);
        t.Constraint = "PK_ReceiptInvoiceGood PRIMARY KEY (Doc,Good)";
        f = new Field("Index", "int"       );                                                t.Fields.put(f.Name, f);
        f = new Field("Doc", "int"         );                                                t.Fields.put(f.Name, f);
        f = new Field("Good", "nchar", 32    );                                          t.Fields.put(f.Name, f);
        f = new Field("Storage", "nchar", 32  );                        t.Fields.put(f.Name, f);
        f = new Field("Count", "money"       );                                       t.Fields.put(f.Name, f);
        f = new Field("Bonus", "money"         );                                     t.Fields.put(f.Name, f);
        f = new Field("Unit", "nchar", 32    );                                     t.Fields.put(f.Name, f);
        f = new Field("Coef", "money"      );                            t.Fields.put(f.Name, f);
        f = new Field("BasePrice", "money"   );                                     t.Fields.put(f.Name, f);
        f = new Field("Sum", "money"   );                                     t.Fields.put(f.Name, f);
        f = new Field("Form", "nvarchar", 50   );                                t.Fields.put(f.Name, f);
        f = new Field("FormAnswer", "text"       );                                         t.Fields.put(f.Name, f);

        f = new Field("Requisites", "text"       );                                         t.Fields.put(f.Name, f);
        f = new Field("Series", "text"           );                              t.Fields.put(f.Name, f);
        Tables.put(t.Name, t);

        // PKOs shares the header columns of Invoices but has no Storage, PriceType, Discount, Form
        // or FormAnswer, and it has no line table in this constructor.
        t = new Table("PKOs",18);
        f = new Field(true, "ID", "int", -1, -1);                                    t.Fields.put(f.Name, f);
        f = new Field("Date", "datetime");                                          t.Fields.put(f.Name, f);
        f = new Field("ExtId", "nchar", 32   );                                       t.Fields.put(f.Name, f);
        f = new Field("Firm", "nchar", 32   );                                     t.Fields.put(f.Name, f);
        f = new Field("Client", "nchar", 32   );                                    t.Fields.put(f.Name, f);
        f = new Field("Contract", "nchar", 32);                                       t.Fields.put(f.Name, f);
        // DocReason is unbounded text, the only column of that name among the header tables.
        f = new Field("DocReason", "text"            );                             t.Fields.put(f.Name, f);
        f = new Field("Sum", "money"           );                                   t.Fields.put(f.Name, f);
        f = new Field("Comment", "nvarchar", 100  );                                   t.Fields.put(f.Name, f);
        f = new Field("Sent", "bit"            );                                   t.Fields.put(f.Name, f);
        f = new Field("Printed", "bit"            );                                  t.Fields.put(f.Name, f);
        f = new Field("Passable", "bit"            );                                 t.Fields.put(f.Name, f);

        f = new Field("Requisites", "text"       );                                         t.Fields.put(f.Name, f);
        f = new Field("BackgroundSend", "bit"    );                                           t.Fields.put(f.Name, f);
        f = new Field("SentMessage", "text"       );                                           t.Fields.put(f.Name, f);

        f = new Field("CreateDate", "datetime"       );            t.Fields.put(f.Name, f);
        f = new Field("WorkTime", "int"       );            t.Fields.put(f.Name, f);
        f = new Field("Task", "nchar", 32);                          t.Fields.put(f.Name, f);
        f = new Field("ReceivedNumber", "nchar", 32   );                                   t.Fields.put(f.Name, f);
        f = new Field("PrintedCheck","text"       );                                            t.Fields.put(f.Name, f);
        f = new Field("CreateDateTime", "datetime"       );                                   t.Fields.put(f.Name, f);
        f = new Field("CreateLatitude", "double"             );                                   t.Fields.put(f.Name, f);
        f = new Field("CreateLongitude", "double"             );                                  t.Fields.put(f.Name, f);
        f = new Field("NumberSecond","nvarchar", 100 );                                       t.Fields.put(f.Name, f);
        f = new Field("PaymentType", "int"             );                                    t.Fields.put(f.Name, f);
        f = new Field("BankCard","text"              );                                           t.Fields.put(f.Name, f);
        f = new Field("UniqueId","text"              );                                           t.Fields.put(f.Name, f);

        Tables.put(t.Name, t);

        // Ankets omits Printed, Passable, PrintedCheck, PaymentType and BankCard from the common
        // header set but keeps the creation and sending columns.
        t = new Table("Ankets",19);

        f = new Field(true, "ID", "int", -1, -1);                                    t.Fields.put(f.Name, f);
        f = new Field("Date", "datetime");                                          t.Fields.put(f.Name, f);
        f = new Field("ExtId", "nchar", 32   );                                       t.Fields.put(f.Name, f);
        // Form is nvarchar 32 here, narrower than the nvarchar 50 Form in every other table that
        // has one, so a value that fits elsewhere can exceed this column.
        f = new Field("Form", "nvarchar", 32);                                      t.Fields.put(f.Name, f);
        f = new Field("FormAnswer", "text"       );                                         t.Fields.put(f.Name, f);
        f = new Field("Firm", "nchar", 32   );                                     t.Fields.put(f.Name, f);
        f = new Field("Client", "nchar", 32   );                                    t.Fields.put(f.Name, f);
        f = new Field("Contract", "nchar", 32);                                       t.Fields.put(f.Name, f);
        f = new Field("Comment", "nvarchar", 100  );                                   t.Fields.put(f.Name, f);
        f = new Field("Sent", "bit"            );                                   t.Fields.put(f.Name, f);

        f = new Field("Requisites", "text"       );                                         t.Fields.put(f.Name, f);
        f = new Field("BackgroundSend", "bit"    );                                           t.Fields.put(f.Name, f);
        f = new Field("SentMessage", "text"       );                                           t.Fields.put(f.Name, f);

        f = new Field("CreateDate", "datetime"       );            t.Fields.put(f.Name, f);
        f = new Field("WorkTime", "int"       );            t.Fields.put(f.Name, f);
        f = new Field("Task", "nchar", 32);                          t.Fields.put(f.Name, f);
        f = new Field("ReceivedNumber", "nchar", 32   );                                   t.Fields.put(f.Name, f);
        f = new Field("CreateDateTime", "datetime"       );                                   t.Fields.put(f.Name, f);
        f = new Field("CreateLatitude", "double"             );                                   t.Fields.put(f.Name, f);
        f = new Field("CreateLongitude", "double"             );                                  t.Fields.put(f.Name, f);
        f = new Field("NumberSecond","nvarchar", 100 );                                       t.Fields.put(f.Name, f);
        f = new Field("UniqueId","text"              );                                           t.Fields.put(f.Name, f);

        Tables.put(t.Name, t);

        // AnketaTables is the only table with Index, Doc and Good columns that sets no Constraint.
        // Unlike the other line tables, it does not reject duplicate (Doc, Good) pairs.
        t = new Table("AnketaTables",20);
        f = new Field("Index", "int"       );                                                t.Fields.put(f.Name, f);
        f = new Field("Doc", "int"         );                                                t.Fields.put(f.Name, f);
        f = new Field("Good", "nchar", 32    );                                          t.Fields.put(f.Name, f);
        f = new Field("FormAnswer", "text"       );                                         t.Fields.put(f.Name, f);
        Tables.put(t.Name, t);

        // Reports declares ID in plain form with no Constraint or index; Photos is the only other
        // table like that here. Six bit columns follow DESCR.
        t = new Table("Reports",21);
        f = new Field("ID", "nchar", 32);                                         t.Fields.put(f.Name, f);
        f = new Field("DESCR", "nvarchar", 40   );                                         t.Fields.put(f.Name, f);
        f = new Field("LOADR", "bit"             );                                          t.Fields.put(f.Name, f);
        f = new Field("PERIODR", "bit"             );                                         t.Fields.put(f.Name, f);
        f = new Field("UseClient", "bit"             );                                        t.Fields.put(f.Name, f);
        f = new Field("UseContract", "bit"             );                                       t.Fields.put(f.Name, f);
        f = new Field("UseGood", "bit"             );                                           t.Fields.put(f.Name, f);
        f = new Field("UseStorage", "bit"             );                                        t.Fields.put(f.Name, f);
        Tables.put(t.Name, t);

        // ClientsGPS pairs a flagged nchar 32 ID, shaped like Clients.ID, with double coordinates
        // only.
        t = new Table("ClientsGPS",22);

        f = new Field(true, "ID", "nchar", 32, -1);                    t.Fields.put(f.Name, f);
        f = new Field("Latitude", "double"             );                                 t.Fields.put(f.Name, f);
        f = new Field("Longitude", "double"             );                                 t.Fields.put(f.Name, f);

        Tables.put(t.Name, t);

        // Routes has no ID, Constraint or index. A client may be listed for several WeekDay
        // values, and nothing in the schema prevents two identical rows.
        t = new Table("Routes", 23);

        f = new Field("Client", "nchar", 32       );                                          t.Fields.put(f.Name, f);
        f = new Field("WeekDay", "int"             );                                        t.Fields.put(f.Name, f);
        f = new Field("Sequence", "int"             );                                   t.Fields.put(f.Name, f);

        Tables.put(t.Name, t);

        // The PropertyID, TableID and ObjectID columns come first and are followed by a
        // 500-character Value.
        t = new Table("Properties",24);
        f = new Field("PropertyID", "nchar", 32);                                   t.Fields.put(f.Name, f);
        f = new Field("TableID", "int"             );                                        t.Fields.put(f.Name, f);
        f = new Field("ObjectID", "nchar", 32);                                    t.Fields.put(f.Name, f);
        f = new Field("Value", "nvarchar", 500);                                t.Fields.put(f.Name, f);
        // Because Value is part of the key, the same PropertyID, TableID and ObjectID may appear
        // on several rows with different values. Only an exact repeat of all four columns is
        // rejected.
        t.Constraint="PK_Properties PRIMARY KEY (PropertyID,TableID,ObjectID,Value)";

        Tables.put(t.Name, t);

        // SalesHelp is keyed by Client plus Good, so it holds one row per pair.
        t = new Table("SalesHelp", 25);
        t.Constraint = "PK_ClientGood PRIMARY KEY (Client,Good)";
        // Length is read from the Clients and Goods entries already in Tables, so both columns
        // follow those ID declarations: with the nchar 32 IDs above, Client and Good become nchar
        // 32. Moving this block above either source block, or renaming Clients, Goods or their ID
        // field, leaves the lookup with no entry to read.
        f = new Field("Client", "nchar", Tables.get("Clients").Fields.get("ID").Length);      t.Fields.put(f.Name, f);
        f = new Field("Good", "nchar", Tables.get("Goods").Fields.get("ID").Length);          t.Fields.put(f.Name, f);
        // SalesPlan and SalesHistory are nchar 50 text columns, not numeric types.
        f = new Field("SalesPlan", "nchar", 50); t.Fields.put(f.Name, f);
        f = new Field("SalesHistory", "nchar", 50); t.Fields.put(f.Name, f);
        Tables.put(t.Name, t);

        // Messages has a TableID and ObjectID pair like Properties.
        t = new Table("Messages",26);
        f = new Field(true, "ID", "nchar", 32, -1);       t.Fields.put(f.Name, f);
        f = new Field("DateTime","datetime");       t.Fields.put(f.Name, f);
        f = new Field("Author","nchar",50); t.Fields.put(f.Name, f);
        f = new Field("TableID","int");      t.Fields.put(f.Name, f);
        f = new Field("ObjectID","nchar",32);      t.Fields.put(f.Name, f);
        // Theme is limited to 25 characters and Body to 250.
        f = new Field("Theme","nchar",25);          t.Fields.put(f.Name, f);
        f = new Field("Body","nvarchar",250);          t.Fields.put(f.Name, f);
        // ActualDate is the only column of type date rather than datetime.
        f = new Field("ActualDate", "date");     t.Fields.put(f.Name, f);
        f = new Field("Status", "int");            t.Fields.put(f.Name, f);
        f = new Field("ToDo", "bit");              t.Fields.put(f.Name, f);
        Tables.put(t.Name, t);

        // Settings uses a 50-character flagged ID instead of 32, with Value limited to 100.
        t = new Table("Settings",27);
        f = new Field(true, "ID", "nchar", 50, -1);       t.Fields.put(f.Name, f);
        f = new Field("Value","nvarchar",100);                     t.Fields.put(f.Name, f);
        Tables.put(t.Name, t);

        // The ID of Forms is nvarchar 50, and Body is ntext, a type shared only with
        // PrnForms.Body.
        t = new Table("Forms",28);
        f = new Field(true, "ID", "nvarchar", 50, -1);    t.Fields.put(f.Name, f);
        f = new Field("Body","ntext");                     t.Fields.put(f.Name, f);
        f = new Field("UseChannel", "bit");              t.Fields.put(f.Name, f);
        f = new Field("UseSegment", "nchar",32);         t.Fields.put(f.Name, f);
        Tables.put(t.Name, t);

        // NewClients has an int flagged ID plus a Client column of nchar 32, so a row has its own
        // integer identifier and a column as wide as the client IDs.
        t = new Table("NewClients",29);

        f = new Field(true, "ID", "int", -1, -1);                   t.Fields.put(f.Name, f);
        f = new Field("Client", "nchar", 32   );                                      t.Fields.put(f.Name, f);
        f = new Field("Date", "datetime");                                         t.Fields.put(f.Name, f);
        f = new Field("DESCR", "nvarchar", 100  );                                        t.Fields.put(f.Name, f);
        f = new Field("OfficialName", "nvarchar", 150  );                                 t.Fields.put(f.Name, f);
        // INN, KPP and OKPO are nvarchar here with the same lengths (20, 20, 10) that Firms and
        // Clients give them as nchar.
        f = new Field("INN", "nvarchar", 20);                                    t.Fields.put(f.Name, f);
        f = new Field("KPP", "nvarchar", 20);                                     t.Fields.put(f.Name, f);
        f = new Field("OKPO", "nvarchar", 10);                                    t.Fields.put(f.Name, f);
        f = new Field("IsOrganization","bit");                           t.Fields.put(f.Name, f);
        f = new Field("IsBuyer","bit");                                  t.Fields.put(f.Name, f);
        f = new Field("IsSeller","bit");                                 t.Fields.put(f.Name, f);
        f = new Field("Address", "nvarchar", 150);                               t.Fields.put(f.Name, f);
        f = new Field("OfficialAddress","nvarchar",150);                               t.Fields.put(f.Name, f);
        f = new Field("ContactPerson","nvarchar",100);                               t.Fields.put(f.Name, f);
        f = new Field("Phone","nvarchar",100);                                    t.Fields.put(f.Name, f);
        f = new Field("Email", "nvarchar", 50);                                    t.Fields.put(f.Name, f);
        // Latitude and Longitude here are money, while CreateLatitude and CreateLongitude in this
        // table, and the coordinates in Clients and ClientsGPS, are double.
        f = new Field("Latitude","money");                                        t.Fields.put(f.Name, f);
        f = new Field("Longitude","money");                                       t.Fields.put(f.Name, f);
        f = new Field("Form", "nvarchar", 50   ); t.Fields.put(f.Name, f);
        f = new Field("Comment","nvarchar",200);                                t.Fields.put(f.Name, f);
        f = new Field("Sent", "bit"            );                                   t.Fields.put(f.Name, f);
        f = new Field("CreateDate", "datetime"       );            t.Fields.put(f.Name, f);
        f = new Field("WorkTime","int");              t.Fields.put(f.Name, f);
        // Account, BIK, CorrAccount, BankName and BankTown are nvarchar with lengths 20, 9, 20,
        // 100 and 50.
        f = new Field("Account","nvarchar",20);       t.Fields.put(f.Name, f);
        f = new Field("BIK","nvarchar",9);            t.Fields.put(f.Name, f);
        f = new Field("CorrAccount","nvarchar",20);   t.Fields.put(f.Name, f);
        f = new Field("BankName","nvarchar",100);     t.Fields.put(f.Name, f);
        f = new Field("BankTown","nvarchar",50);      t.Fields.put(f.Name, f);
        f = new Field("Requisites", "text"       );                                      t.Fields.put(f.Name, f);
        f = new Field("BackgroundSend", "bit"    );                                           t.Fields.put(f.Name, f);
        f = new Field("SentMessage", "text"       );                                           t.Fields.put(f.Name, f);
        f = new Field("CreateDateTime", "datetime"       );                                   t.Fields.put(f.Name, f);
        f = new Field("CreateLatitude", "double"             );                                   t.Fields.put(f.Name, f);
        f = new Field("CreateLongitude", "double"             );                                  t.Fields.put(f.Name, f);
        f = new Field("NumberSecond","nvarchar", 100 );                                       t.Fields.put(f.Name, f);
        f = new Field("UniqueId","text"              );                                           t.Fields.put(f.Name, f);
        Tables.put(t.Name, t);

        // ClientSegments has the same column list as GoodGroups but adds no Sort index.
        t = new Table("ClientSegments", 30);

        f = new Field(true, "ID", "nchar", 32, -1);       t.Fields.put(f.Name, f);
        f = new Field("Sort", "int"             );                  t.Fields.put(f.Name, f);
        f = new Field("DESCR", "nvarchar", 50);                           t.Fields.put(f.Name, f);
        f = new Field("PARENT", "nchar", 32);                             t.Fields.put(f.Name, f);
        f = new Field(false, "HasItems", "bit", -1, -1, "0");             t.Fields.put(f.Name, f);
        Tables.put(t.Name, t);

        // ClientSegmentAssign has no key.
        t = new Table("ClientSegmentAssign", 31);

        f = new Field("Client",  "nchar", 32); t.Fields.put(f.Name, f);
        f = new Field("Segment", "nchar", 32); t.Fields.put(f.Name, f);
        // The index lists Segment first, so a search by Segment can use its leading column, while
        // a search by Client alone starts at its second column.
        t.Index.add("CSASegment ON ClientSegmentAssign(Segment,Client)");
        Tables.put(t.Name, t);

        // Requisites declares DESCR as nchar 50, unlike the nvarchar DESCR of most other tables.
        t = new Table("Requisites", 32);

        f = new Field(true, "ID", "nchar", 32, -1);                     t.Fields.put(f.Name, f);
        f = new Field("DESCR", "nchar", 50);                            t.Fields.put(f.Name, f);
        f = new Field("TableID", "int", 50);                            t.Fields.put(f.Name, f);
        f = new Field("FieldID", "nchar", 32);                          t.Fields.put(f.Name, f);
        f = new Field("DataType", "int");                               t.Fields.put(f.Name, f);
        f = new Field("Required", "bit");                               t.Fields.put(f.Name, f);
        Tables.put(t.Name, t);

        // Requisite is nchar 32, matching the ID width of Requisites, and DESCR allows 500
        // characters.
        t = new Table("ReqValues", 33);

        f = new Field(true, "ID", "nchar", 32, -1);                        t.Fields.put(f.Name, f);
        f = new Field("Requisite", "nchar", 32);                           t.Fields.put(f.Name, f);
        f = new Field("Link", "nchar", 32);                                t.Fields.put(f.Name, f);
        f = new Field("DESCR", "nvarchar", 500);                  t.Fields.put(f.Name, f);
        f = new Field("DefaultValue", "bit");                                    t.Fields.put(f.Name, f);
        Tables.put(t.Name, t);

        // Tasks is keyed by ID plus Date, and Date is nvarchar 20 text, not datetime.
        t = new Table("Tasks", 34);
        // The same task ID may appear on many rows as long as the Date strings differ. Two strings
        // for the same moment written in different formats count as different keys.
        t.Constraint = "PK_IDDate PRIMARY KEY (ID,Date)";

        f = new Field("ID", "nchar", 32);                          t.Fields.put(f.Name, f);
        f = new Field("Type",  "int"    );                         t.Fields.put(f.Name, f);
        f = new Field("Extra",  "nvarchar", 50     );                  t.Fields.put(f.Name, f);
        f = new Field("Date", "nvarchar", 20);                     t.Fields.put(f.Name, f);
        f = new Field("Client", "nchar", 32);                      t.Fields.put(f.Name, f);
        f = new Field("DESCR", "text");                            t.Fields.put(f.Name, f);
        f = new Field("Color", "int");                             t.Fields.put(f.Name, f);
        // EndDate is also nvarchar 20 text, like Date.
        f = new Field("EndDate", "nvarchar", 20);                  t.Fields.put(f.Name, f);
        f = new Field("Picture", "nvarchar", 100);                 t.Fields.put(f.Name, f);
        Tables.put(t.Name, t);

        // In TaskReports, Task is nchar 32, the width of Tasks.ID, and Status is a bit.
        t = new Table("TaskReports", 35);

        f = new Field(true, "ID", "int", -1, -1);                                       t.Fields.put(f.Name, f);
        f = new Field("Date", "datetime");                                          t.Fields.put(f.Name, f);
        f = new Field("ExtId", "nchar", 32   );                                       t.Fields.put(f.Name, f);
        f = new Field("Task", "nchar", 32);                                           t.Fields.put(f.Name, f);
        f = new Field("Client", "nchar", 32   );                                    t.Fields.put(f.Name, f);
        f = new Field("Status", "bit");                                        t.Fields.put(f.Name, f);
        f = new Field("Report", "nvarchar", 500  );                                   t.Fields.put(f.Name, f);
        f = new Field("Sent", "bit"            );                                   t.Fields.put(f.Name, f);

        f = new Field("BackgroundSend", "bit"    );                                           t.Fields.put(f.Name, f);
        f = new Field("SentMessage", "text"       );                                           t.Fields.put(f.Name, f);
        f = new Field("CreateDate", "datetime"       );            t.Fields.put(f.Name, f);
        f = new Field("WorkTime","int");              t.Fields.put(f.Name, f);
        f = new Field("CreateDateTime", "datetime"       );                                   t.Fields.put(f.Name, f);
        f = new Field("CreateLatitude", "double"             );                                   t.Fields.put(f.Name, f);
        f = new Field("CreateLongitude", "double"             );                                  t.Fields.put(f.Name, f);
        f = new Field("NumberSecond","nvarchar", 100 );                                       t.Fields.put(f.Name, f);
        f = new Field("UniqueId","text"              );                                           t.Fields.put(f.Name, f);
        Tables.put(t.Name, t);

        // Photos has no key; its only index is OT.
        t = new Table("Photos", 36);

        // ID is varchar 100 in plain form; DocReasons.ID is the only other varchar column here.
        f = new Field("ID","varchar",100);         t.Fields.put(f.Name, f);
        f = new Field("ObjectId","nchar",32);      t.Fields.put(f.Name, f);
        f = new Field("ObjectType","int"); t.Fields.put(f.Name, f);
        f = new Field("Path", "text");             t.Fields.put(f.Name, f);
        f = new Field("Sent", "bit");              t.Fields.put(f.Name, f);

        // The OT index covers ObjectId, ObjectType and Path in that order, so searches by ObjectId
        // can use its leading column.
        t.Index.add("OT ON Photos(ObjectId,ObjectType,Path)");

        Tables.put(t.Name, t);

        // Inventories keeps Storage and PriceType but has no Contract, Discount or Passable
        // column.
        t = new Table("Inventories", 37);

        f = new Field(true, "ID", "int", -1, -1);                                    t.Fields.put(f.Name, f);
        f = new Field("Date", "datetime");                                          t.Fields.put(f.Name, f);
        f = new Field("ExtId", "nchar", 32   );                                       t.Fields.put(f.Name, f);
        f = new Field("Firm", "nchar", 32   );                                     t.Fields.put(f.Name, f);
        f = new Field("Client", "nchar", 32   );                                    t.Fields.put(f.Name, f);
        f = new Field("Storage", "nchar",32  );                                    t.Fields.put(f.Name, f);
        f = new Field("PriceType", "nchar", 32   );                                 t.Fields.put(f.Name, f);
        f = new Field("Comment", "nvarchar", 100  );                                t.Fields.put(f.Name, f);
        f = new Field("Sent", "bit"            );                                   t.Fields.put(f.Name, f);
        f = new Field("Printed", "bit"            );                                  t.Fields.put(f.Name, f);

        f = new Field("Form", "nvarchar", 50   );                                t.Fields.put(f.Name, f);
        f = new Field("FormAnswer", "text"       );                                         t.Fields.put(f.Name, f);
        f = new Field("Requisites", "text"       );                                         t.Fields.put(f.Name, f);
        f = new Field("BackgroundSend", "bit"    );                                           t.Fields.put(f.Name, f);
        f = new Field("SentMessage", "text"       );                                           t.Fields.put(f.Name, f);

        f = new Field("CreateDate", "datetime"       );            t.Fields.put(f.Name, f);
        f = new Field("WorkTime", "int"       );            t.Fields.put(f.Name, f);
        f = new Field("Task", "nchar", 32);                          t.Fields.put(f.Name, f);
        f = new Field("ReceivedNumber", "nchar", 32   );                                   t.Fields.put(f.Name, f);
        f = new Field("CreateDateTime", "datetime"       );                                   t.Fields.put(f.Name, f);
        f = new Field("CreateLatitude", "double"             );                                   t.Fields.put(f.Name, f);
        f = new Field("CreateLongitude", "double"             );                                  t.Fields.put(f.Name, f);
        f = new Field("NumberSecond","nvarchar", 100 );                                       t.Fields.put(f.Name, f);

        f = new Field("UniqueId","text"              );                                           t.Fields.put(f.Name, f);

        Tables.put(t.Name, t);

        // InventoryTables keeps the (Doc, Good) key. It has a single money Price in place of
        // BasePrice and Sum, and no Storage column on the line.
        t = new Table("InventoryTables", 38);

        t.Constraint = "PK_InventoryGood PRIMARY KEY (Doc,Good)";
        f = new Field("Index", "int"       );                                                t.Fields.put(f.Name, f);
        f = new Field("Doc", "int"         );                                                t.Fields.put(f.Name, f);
        f = new Field("Good", "nchar", 32    );                                          t.Fields.put(f.Name, f);
        f = new Field("Count", "money"       );                                       t.Fields.put(f.Name, f);
        f = new Field("Unit", "nchar", 32    );                                     t.Fields.put(f.Name, f);
        f = new Field("Coef", "money"      );                            t.Fields.put(f.Name, f);
        f = new Field("Price", "money"   );                                     t.Fields.put(f.Name, f);
        f = new Field("Form", "nvarchar", 50   );                                t.Fields.put(f.Name, f);
        f = new Field("FormAnswer", "text"       );                                         t.Fields.put(f.Name, f);
        f = new Field("Requisites", "text"       );                                         t.Fields.put(f.Name, f);
        Tables.put(t.Name, t);

        // The flagged ID of Storages is nvarchar 32, while the Storage columns of other tables are
        // nchar 32; Forms is the only other table with an nvarchar flagged ID.
        t = new Table("Storages", 39);
        f = new Field(true, "ID", "nvarchar", 32, -1);                   t.Fields.put(f.Name, f);
        f = new Field("Sort", "int"             );                  t.Fields.put(f.Name, f);
        f = new Field("DESCR", "nvarchar", 50);                           t.Fields.put(f.Name, f);
        Tables.put(t.Name, t);

        // PrnForms is keyed by DESCR together with the int ObjectId, so two forms may share a
        // DESCR as long as their ObjectId differs.
        t = new Table("PrnForms", 40);
        f = new Field("DESCR", "nvarchar", 30);                    t.Fields.put(f.Name, f);
        f = new Field("ObjectId","int");                                             t.Fields.put(f.Name, f);
        f = new Field("Body", "ntext");                            t.Fields.put(f.Name, f);
        t.Constraint = "PK_PrnForms PRIMARY KEY (DESCR, ObjectId)";
        Tables.put(t.Name, t);

        t = new Table("DocReasons",41);

        // The five key columns run Firm, Client, Contract, ID, TableID, so the same ID may recur
        // for another firm, client, contract or table number. A row is rejected only when all five
        // match an existing row.
        t.Constraint = "PK_DocReasonsPK PRIMARY KEY (Firm,Client,Contract,ID,TableID)";

        // ID is varchar 65, wider than the 32 used by most identifiers here.
        f = new Field("ID","varchar",65); t.Fields.put(f.Name, f);
        f = new Field("TableID","int");             t.Fields.put(f.Name, f);
        f = new Field("DESCR","nvarchar",50);       t.Fields.put(f.Name, f);
        f = new Field("Firm", "nchar", 32   );      t.Fields.put(f.Name, f);
        f = new Field("Client", "nchar", 32   );    t.Fields.put(f.Name, f);
        f = new Field("Contract", "nchar", 32   ); t.Fields.put(f.Name, f);
        f = new Field("Info", "nvarchar", 50);         t.Fields.put(f.Name, f);
        f = new Field("Sum", "money"           );                                   t.Fields.put(f.Name, f);
        f = new Field("Extra", "text");                t.Fields.put(f.Name, f);
        f = new Field("Sort", "int");                t.Fields.put(f.Name, f);
        // Goods and Extra are unbounded text, while Info is limited to 50 characters.
        f = new Field("Goods", "text");                t.Fields.put(f.Name, f);

        // CreditShipment is int and DateShipment is text, not datetime.
        f = new Field("CreditShipment", "int");            t.Fields.put(f.Name, f);
        f = new Field("DateShipment", "text");            t.Fields.put(f.Name, f);

        Tables.put(t.Name, t);

        // DocColumns is keyed by Document plus Cell, so it holds one row per cell number per
        // document.
        t = new Table("DocColumns",42);
        t.Constraint = "PK_DocColumnsPK PRIMARY KEY (Document,Cell)";
        f = new Field("Document","int"); t.Fields.put(f.Name,f);
        f = new Field("Cell","int"); t.Fields.put(f.Name,f);
        f = new Field("Title","nvarchar",50); t.Fields.put(f.Name,f);
        f = new Field("Value","nvarchar",100); t.Fields.put(f.Name,f);
        f = new Field("Color","int"); t.Fields.put(f.Name,f);

        Tables.put(t.Name, t);

        // GoodGroupAssign has no key.
        t = new Table("GoodGroupAssign", 43);

        f = new Field("Good", "nchar", 32);                                           t.Fields.put(f.Name, f);
        f = new Field("GoodGroup", "nchar", 32);                                      t.Fields.put(f.Name, f);
        f = new Field("OldRow", "bit");                                      t.Fields.put(f.Name, f);
        // The index lists GoodGroup before Good, mirroring the Segment-first order of CSASegment
        // on ClientSegmentAssign.
        t.Index.add("GGAGoodGroup ON GoodGroupAssign(GoodGroup,Good)");
        Tables.put(t.Name, t);

        // ClientPrices has no key. Its index covers Client, Contract and Good, but duplicate rows
        // are not rejected.
        t = new Table("ClientPrices", 44);

        f = new Field("Client", "nchar", 32);                                      t.Fields.put(f.Name, f);
        f = new Field("Contract", "nchar", 32);                                    t.Fields.put(f.Name, f);
        f = new Field("Good", "nchar", 32);                                        t.Fields.put(f.Name, f);
        f = new Field("Price", "money");                                           t.Fields.put(f.Name, f);
        t.Index.add("CPClientContractGood ON ClientPrices(Client, Contract, Good)");
        Tables.put(t.Name, t);

        // ClientGoods has an index on (Client, Good) but no key, and Code is nvarchar 20.
        t = new Table("ClientGoods", 45);

        f = new Field("Client", "nchar", 32);                t.Fields.put(f.Name, f);
        f = new Field("Good", "nchar", 32);                        t.Fields.put(f.Name, f);
        f = new Field("Code", "nvarchar", 20);                       t.Fields.put(f.Name, f);
        t.Index.add("CGClientGood ON ClientGoods(Client, Good)");
        Tables.put(t.Name, t);

        // Movements replaces Firm, Client and Storage with source and destination firm and storage
        // columns. Loads and Unloads repeat its column list exactly.
        t = new Table("Movements", 46);

        f = new Field(true, "ID",          "int", -1, -1);                               t.Fields.put(f.Name, f);
        f = new Field("Date",              "datetime");                                  t.Fields.put(f.Name, f);
        // placeholder slot, replaced by the "Passable" bit field below
        f = new Field("Date",              "datetime");                                  t.Fields.put("Passable", f);
        f = new Field("ExtId",             "nchar", 32   );                              t.Fields.put(f.Name, f);
        f = new Field("FirmSource",        "nchar", 32   );                              t.Fields.put(f.Name, f);
        f = new Field("StorageSource",     "nchar", 32   );                              t.Fields.put(f.Name, f);
        f = new Field("FirmDestination",   "nchar", 32   );                              t.Fields.put(f.Name, f);
        f = new Field("StorageDestination","nchar", 32   );                              t.Fields.put(f.Name, f);
        f = new Field("PriceType",         "nchar", 32   );                              t.Fields.put(f.Name, f);
        f = new Field("Comment",           "nvarchar", 100  );                           t.Fields.put(f.Name, f);
        f = new Field("Sent",              "bit"            );                           t.Fields.put(f.Name, f);
        f = new Field("Printed",           "bit"            );                           t.Fields.put(f.Name, f);
        // This put reuses the "Passable" key reserved after Date above. From here on, the entry
        // stored under that key is a Field whose own Name is "Passable" again.
        f = new Field("Passable",          "bit"            );                           t.Fields.put(f.Name, f);
        f = new Field("Form",              "nvarchar", 50   );                           t.Fields.put(f.Name, f);
        f = new Field("FormAnswer",        "text"       );                                t.Fields.put(f.Name, f);
        f = new Field("Requisites",        "text"       );                                t.Fields.put(f.Name, f);
        f = new Field("BackgroundSend",    "bit"    );                                   t.Fields.put(f.Name, f);
        f = new Field("SentMessage",       "text"       );                               t.Fields.put(f.Name, f);
        f = new Field("CreateDate",        "datetime"       );                           t.Fields.put(f.Name, f);
        f = new Field("WorkTime",          "int"       );                                t.Fields.put(f.Name, f);
        f = new Field("Task",              "nchar", 32);                                 t.Fields.put(f.Name, f);
        f = new Field("ReceivedNumber",    "nchar", 32   );                              t.Fields.put(f.Name, f);
        f = new Field("CreateDateTime",    "datetime"       );                           t.Fields.put(f.Name, f);
        f = new Field("CreateLatitude",    "double"             );                       t.Fields.put(f.Name, f);
        f = new Field("CreateLongitude",   "double"             );                       t.Fields.put(f.Name, f);
        f = new Field("NumberSecond",      "nvarchar", 100 );                            t.Fields.put(f.Name, f);
        f = new Field("UniqueId",          "text"              );                        t.Fields.put(f.Name, f);

        Tables.put(t.Name, t);

        // MovementTables declares the same columns as LoadTables and UnloadTables: it has Storage
        // and Sum but no PriceTypeGood or BasePrice.
        t = new Table("MovementTables", 47);

        t.Constraint = "PK_MovementGood PRIMARY KEY (Doc,Good)";
        f = new Field("Index",             "int"       );                                t.Fields.put(f.Name, f);
        f = new Field("Doc",               "int"         );                              t.Fields.put(f.Name, f);
        f = new Field("Good",              "nchar", 32    );                             t.Fields.put(f.Name, f);
        f = new Field("Storage",           "nchar", 32  );                               t.Fields.put(f.Name, f);
        f = new Field("Count",             "money");                                   t.Fields.put(f.Name, f);
        f = new Field("Unit",              "nchar", 32);                               t.Fields.put(f.Name, f);
        f = new Field("Coef",              "money");                                   t.Fields.put(f.Name, f);
        f = new Field("Sum",               "money");                                   t.Fields.put(f.Name, f);

        f = new Field("Form",              "nvarchar", 50);                            t.Fields.put(f.Name, f);
        f = new Field("FormAnswer",        "text");                                    t.Fields.put(f.Name, f);

        f = new Field("Requisites",        "text");                                    t.Fields.put(f.Name, f);
        Tables.put(t.Name, t);

        // GoodActions builds all five fields with the boolean form and false, and its key covers
        // the four nchar columns. Doc here is nchar 32, unlike the int Doc of the other line
        // tables.
        t = new Table("GoodActions", 48);
        t.Constraint = "PK_MovementGood PRIMARY KEY (Doc, Good, Firm, Storage)";
        f = new Field(false, "Doc",        "nchar", 32, -1);             t.Fields.put(f.Name, f);
        f = new Field(false, "Good",       "nchar", 32, -1);             t.Fields.put(f.Name, f);
        f = new Field(false, "Storage",    "nchar", 32, -1);             t.Fields.put(f.Name, f);
        f = new Field(false, "Firm",       "nchar", 32, -1);             t.Fields.put(f.Name, f);
        // Count uses the six-argument form with "0", the same call shape as HasItems in GoodGroups
        // and ClientSegments.
        f = new Field(false, "Count",      "money", -1, -1, "0");        t.Fields.put(f.Name, f);
        Tables.put(t.Name, t);

        // Loads repeats the Movements column list, including the reserved "Passable" slot.
        t = new Table("Loads", 49);

        f = new Field(true, "ID",          "int", -1, -1);                               t.Fields.put(f.Name, f);
        f = new Field("Date",              "datetime");                                  t.Fields.put(f.Name, f);
        // placeholder slot, replaced by the "Passable" bit field below
        f = new Field("Date",              "datetime");                                  t.Fields.put("Passable", f);
        f = new Field("ExtId",             "nchar", 32   );                              t.Fields.put(f.Name, f);
        f = new Field("FirmSource",        "nchar", 32   );                              t.Fields.put(f.Name, f);
        f = new Field("StorageSource",     "nchar", 32   );                              t.Fields.put(f.Name, f);
        f = new Field("FirmDestination",   "nchar", 32   );                              t.Fields.put(f.Name, f);
        f = new Field("StorageDestination","nchar", 32   );                              t.Fields.put(f.Name, f);
        f = new Field("PriceType",         "nchar", 32   );                              t.Fields.put(f.Name, f);
        f = new Field("Comment",           "nvarchar", 100  );                           t.Fields.put(f.Name, f);
        f = new Field("Sent",              "bit"            );                           t.Fields.put(f.Name, f);
        f = new Field("Printed",           "bit"            );                           t.Fields.put(f.Name, f);
        // As in Movements, this second put under "Passable" stores the bit field in place of the
        // earlier datetime one.
        f = new Field("Passable",          "bit"            );                           t.Fields.put(f.Name, f);
        f = new Field("Form",              "nvarchar", 50   );                           t.Fields.put(f.Name, f);
        f = new Field("FormAnswer",        "text"       );                                t.Fields.put(f.Name, f);
        f = new Field("Requisites",        "text"       );                                t.Fields.put(f.Name, f);
        f = new Field("BackgroundSend",    "bit"    );                                   t.Fields.put(f.Name, f);
        f = new Field("SentMessage",       "text"       );                               t.Fields.put(f.Name, f);
        f = new Field("CreateDate",        "datetime"       );                           t.Fields.put(f.Name, f);
        f = new Field("WorkTime",          "int"       );                                t.Fields.put(f.Name, f);
        f = new Field("Task",              "nchar", 32);                                 t.Fields.put(f.Name, f);
        f = new Field("ReceivedNumber",    "nchar", 32   );                              t.Fields.put(f.Name, f);
        f = new Field("CreateDateTime",    "datetime"       );                           t.Fields.put(f.Name, f);
        f = new Field("CreateLatitude",    "double"             );                       t.Fields.put(f.Name, f);
        f = new Field("CreateLongitude",   "double"             );                       t.Fields.put(f.Name, f);
        f = new Field("NumberSecond",      "nvarchar", 100 );                            t.Fields.put(f.Name, f);
        f = new Field("UniqueId",          "text"              );                        t.Fields.put(f.Name, f);

        Tables.put(t.Name, t);

        // LoadTables keeps the (Doc, Good) key, and its int Doc matches the int ID of Loads.
        t = new Table("LoadTables", 50);

        t.Constraint = "PK_LoadGood PRIMARY KEY (Doc,Good)";
        f = new Field("Index",             "int"       );                                t.Fields.put(f.Name, f);
        f = new Field("Doc",               "int"         );                              t.Fields.put(f.Name, f);
        f = new Field("Good",              "nchar", 32    );                             t.Fields.put(f.Name, f);
        f = new Field("Storage",           "nchar", 32  );                               t.Fields.put(f.Name, f);
        f = new Field("Count",             "money");                                   t.Fields.put(f.Name, f);
        f = new Field("Unit",              "nchar", 32);                               t.Fields.put(f.Name, f);
        f = new Field("Coef",              "money");                                   t.Fields.put(f.Name, f);
        f = new Field("Sum",               "money");                                   t.Fields.put(f.Name, f);

        f = new Field("Form",              "nvarchar", 50);                            t.Fields.put(f.Name, f);
        f = new Field("FormAnswer",        "text");                                    t.Fields.put(f.Name, f);

        f = new Field("Requisites",        "text");                                    t.Fields.put(f.Name, f);
        Tables.put(t.Name, t);

        // Unloads repeats the Movements column list, including the reserved "Passable" slot.
        t = new Table("Unloads", 51);

        f = new Field(true, "ID",          "int", -1, -1);                               t.Fields.put(f.Name, f);
        f = new Field("Date",              "datetime");                                  t.Fields.put(f.Name, f);
        // placeholder slot, replaced by the "Passable" bit field below
        f = new Field("Date",              "datetime");                                  t.Fields.put("Passable", f);
        f = new Field("ExtId",             "nchar", 32   );                              t.Fields.put(f.Name, f);
        f = new Field("FirmSource",        "nchar", 32   );                              t.Fields.put(f.Name, f);
        f = new Field("StorageSource",     "nchar", 32   );                              t.Fields.put(f.Name, f);
        f = new Field("FirmDestination",   "nchar", 32   );                              t.Fields.put(f.Name, f);
        f = new Field("StorageDestination","nchar", 32   );                              t.Fields.put(f.Name, f);
        f = new Field("PriceType",         "nchar", 32   );                              t.Fields.put(f.Name, f);
        f = new Field("Comment",           "nvarchar", 100  );                           t.Fields.put(f.Name, f);
        f = new Field("Sent",              "bit"            );                           t.Fields.put(f.Name, f);
        f = new Field("Printed",           "bit"            );                           t.Fields.put(f.Name, f);
        // As in Movements, this second put under "Passable" stores the bit field in place of the
        // earlier datetime one.
        f = new Field("Passable",          "bit"            );                           t.Fields.put(f.Name, f);
        f = new Field("Form",              "nvarchar", 50   );                           t.Fields.put(f.Name, f);
        f = new Field("FormAnswer",        "text"       );                                t.Fields.put(f.Name, f);
        f = new Field("Requisites",        "text"       );                                t.Fields.put(f.Name, f);
        f = new Field("BackgroundSend",    "bit"    );                                   t.Fields.put(f.Name, f);
        f = new Field("SentMessage",       "text"       );                               t.Fields.put(f.Name, f);
        f = new Field("CreateDate",        "datetime"       );                           t.Fields.put(f.Name, f);
        f = new Field("WorkTime",          "int"       );                                t.Fields.put(f.Name, f);
        f = new Field("Task",              "nchar", 32);                                 t.Fields.put(f.Name, f);
        f = new Field("ReceivedNumber",    "nchar", 32   );                              t.Fields.put(f.Name, f);
        f = new Field("CreateDateTime",    "datetime"       );                           t.Fields.put(f.Name, f);
        f = new Field("CreateLatitude",    "double"             );                       t.Fields.put(f.Name, f);
        f = new Field("CreateLongitude",   "double"             );                       t.Fields.put(f.Name, f);
        f = new Field("NumberSecond",      "nvarchar", 100 );                            t.Fields.put(f.Name, f);
        f = new Field("UniqueId",          "text"              );                        t.Fields.put(f.Name, f);

        Tables.put(t.Name, t);

        // UnloadTables keeps the (Doc, Good) key, and its int Doc matches the int ID of Unloads.
        t = new Table("UnloadTables", 52);

        t.Constraint = "PK_UnloadGood PRIMARY KEY (Doc,Good)";
        f = new Field("Index",             "int"       );                                t.Fields.put(f.Name, f);
        f = new Field("Doc",               "int"         );                              t.Fields.put(f.Name, f);
        f = new Field("Good",              "nchar", 32    );                             t.Fields.put(f.Name, f);
        f = new Field("Storage",           "nchar", 32  );                               t.Fields.put(f.Name, f);
        f = new Field("Count",             "money");                                   t.Fields.put(f.Name, f);
        f = new Field("Unit",              "nchar", 32);                               t.Fields.put(f.Name, f);
        f = new Field("Coef",              "money");                                   t.Fields.put(f.Name, f);
        f = new Field("Sum",               "money");                                   t.Fields.put(f.Name, f);

        f = new Field("Form",              "nvarchar", 50);                            t.Fields.put(f.Name, f);
        f = new Field("FormAnswer",        "text");                                    t.Fields.put(f.Name, f);

        f = new Field("Requisites",        "text");                                    t.Fields.put(f.Name, f);
        Tables.put(t.Name, t);

        // Labels is numbered 55, after 52, and declares every column as text. It sets no
        // Constraint or index.
        t = new Table("Labels", 55);
        f = new Field("ID", "text"           ); t.Fields.put(f.Name, f);  // УИН
        f = new Field("Good", "text"           ); t.Fields.put(f.Name, f);
        // DESCR is the only field built with a leading boolean and no size arguments, and the only
        // true-flagged field not named ID.
        f = new Field(true, "DESCR", "text"     );t.Fields.put(f.Name, f); // Good descr
        f = new Field("Unit", "text"  );  t.Fields.put(f.Name, f);
        f = new Field("Storage", "text"        ); t.Fields.put(f.Name, f);
        f = new Field("Firm", "text"           ); t.Fields.put(f.Name, f);
        Tables.put(t.Name, t);

        // DocReasons67 is keyed by ID plus TableID, and holds its identifiers and references as
        // text rather than nchar.
        t = new Table("DocReasons67",56);
        t.Constraint = "PK_DocReason PRIMARY KEY (ID,TableID)";
        f = new Field("ID"           , "text"  ); t.Fields.put(f.Name, f);
        f = new Field("DESCR"        , "text"  ); t.Fields.put(f.Name, f);
        // Date is int here, unlike the datetime Date of the document headers and the nvarchar Date
        // of Tasks.
        f = new Field("Date"         , "int"   ); t.Fields.put(f.Name, f);
        f = new Field("Number"       , "text"  ); t.Fields.put(f.Name, f);
        f = new Field("TableID"      , "int"   ); t.Fields.put(f.Name, f);
        f = new Field("Firm"         , "text"  ); t.Fields.put(f.Name, f);
        f = new Field("Client"       , "text"  ); t.Fields.put(f.Name, f);
        f = new Field("Contract"     , "text"  ); t.Fields.put(f.Name, f);
        f = new Field("Storage"      , "text"  ); t.Fields.put(f.Name, f);
        f = new Field("PriceType"    , "text"  ); t.Fields.put(f.Name, f);
        // Sum and Debt are real, while Sum elsewhere is money and Debt in Clients and Contracts is
        // nvarchar.
        f = new Field("Sum"          , "real"  ); t.Fields.put(f.Name, f);
        f = new Field("Debt"         , "real"  ); t.Fields.put(f.Name, f);
        f = new Field("Comment"      , "text"  ); t.Fields.put(f.Name, f);
        f = new Field("Discount"     , "text"  ); t.Fields.put(f.Name, f);
        f = new Field("DocType"      , "int"   ); t.Fields.put(f.Name, f);
        f = new Field("PaymentType"  , "int"   ); t.Fields.put(f.Name, f);
        f = new Field("BankCard"     , "text"  ); t.Fields.put(f.Name, f);
        f = new Field("UniqueId"     , "text"  ); t.Fields.put(f.Name, f);
        Tables.put(t.Name, t);

        t = new Table("DocReasonTables",57);
        // The brackets quote the column names inside the key; INDEX is an SQL keyword, and quoting
        // lets it be read as a column name. Doc is bracketed too, though it is not a keyword.
        t.Constraint = "PK_DocReasonGood PRIMARY KEY ([Index],[Doc])";
        f = new Field("Index"        , "int"   ); t.Fields.put(f.Name, f);
        f = new Field("Doc"          , "text"  ); t.Fields.put(f.Name, f);
        f = new Field("Good"         , "text"  ); t.Fields.put(f.Name, f);
        f = new Field("Storage"      , "text"  ); t.Fields.put(f.Name, f);
        f = new Field("Count"        , "real"  ); t.Fields.put(f.Name, f);
        f = new Field("Unit"         , "text"  ); t.Fields.put(f.Name, f);
        f = new Field("PriceType"    , "text"  ); t.Fields.put(f.Name, f);
        f = new Field("Coef"         , "real"  ); t.Fields.put(f.Name, f);
        f = new Field("Sum"          , "real"  ); t.Fields.put(f.Name, f);
        f = new Field("Discount"     , "text"  ); t.Fields.put(f.Name, f);
        f = new Field("DiscountSum"  , "real"  ); t.Fields.put(f.Name, f);
        // MarkingCodes is unbounded text.
        f = new Field("MarkingCodes" , "text"  ); t.Fields.put(f.Name, f);
        Tables.put(t.Name, t);

        // OrderStatuses has no key and declares every column as text except Sort and Completed,
        // which are int. Its identifier field is spelled "Id".
        t = new Table("OrderStatuses", 58);

        f = new Field("Order",  "text"); t.Fields.put(f.Name, f);
        f = new Field("Client", "text"); t.Fields.put(f.Name, f);
        f = new Field("Id",     "text"); t.Fields.put(f.Name, f);
        f = new Field("Descr",  "text"); t.Fields.put(f.Name, f);
        f = new Field("Info",   "text"); t.Fields.put(f.Name, f);
        f = new Field("Link",   "text"); t.Fields.put(f.Name, f);
        f = new Field("Time",   "text"); t.Fields.put(f.Name, f);
        f = new Field("Sort",   "int" ); t.Fields.put(f.Name, f);
        f = new Field("Completed",   "int" ); t.Fields.put(f.Name, f);

        // Order is bracketed because ORDER is an SQL keyword. The index covers that column alone.
        t.Index.add("OrderStatuses_Order ON OrderStatuses([Order])");
        // This is the last table put into Tables.
        Tables.put(t.Name, t);
    }
}
