// Stand-in for the accounting system's exchange server (test double; not the real connector).
package stubs.exchange;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The column orders the client's import calls use (ru/pelsatro/communication/DataExchange.kt for
 * 5.4, ru/belrorex/communication/DataExchange.kt for 5.5), keyed by the table name sent in the
 * FullLoad reply, in the order the stand-in sends them.
 */
enum Schema {
    V54("5.4"), V55("5.5");

    final String label;

    Schema(String label) {
        this.label = label;
    }

    static Schema parse(String s) {
        if (s == null)
            return V55;
        String v = s.trim();
        if (v.equals("5.4") || v.equalsIgnoreCase("V54") || v.equals("54"))
            return V54;
        if (v.equals("5.5") || v.equalsIgnoreCase("V55") || v.equals("55"))
            return V55;
        throw new IllegalArgumentException("unknown table set " + s + " (5.4 or 5.5)");
    }

    private static final String CLIENTS = "ID,Sort,DESCR,PARENT,Address,Debt,PriceType,Comment,"
            + "OfficialName,Gruzopoluch,PaymentReq,OfficialAddress,INN,KPP,Color,Label,Discount,Firm,"
            + "PriceTypeNotEditable,DiscountNotEditable,Phone,OKPO,Form,Latitude,Longitude,IsGroup,Extra,LongDescr,Picture";
    private static final String FIRMS = "ID,DESCR,Sort,UseVAT,OfficialName,PaymentReq,OfficialAddress,INN,KPP,"
            + "RegistrationCert,Rukovod,Predprin,Bookkeeper,OKPO,"
            + "GruzOfficialName,GruzPaymentReq,GruzOfficialAddress,GruzINN,GruzKPP,GruzOKPO,Prefix";

    /** Wire table name to client column list, in FullLoad order. "Service" is handled apart. */
    Map<String, List<String>> fullLoadTables() {
        Map<String, List<String>> m = new LinkedHashMap<>();
        put(m, "Settings", "ID,Value");
        put(m, "Firms", FIRMS);
        put(m, "Agents", "ID,DESCR");
        put(m, "PriceTypes", "ID,DESCR");
        put(m, "Storages", "ID,Sort,DESCR");
        if (this == V54) {
            put(m, "Goods", "ID,Sort,DESCR,Parent,FullName,Fract,Rest,PriceEditable,VATValue,Picture,Color,Country,GTD,Form,Extra,LongDescr,CountryCode");
        } else {
            put(m, "Goods", "ID,Sort,DESCR,FullName,Fract,PriceEditable,VATValue,Picture,Color,Country,GTD,Form,Extra,LongDescr,CountryCode,IsMarkable,IsAvailableForSale");
        }
        put(m, "GoodGroups", "ID,Sort,DESCR,PARENT");
        if (this == V55) {
            put(m, "GoodGroupAssign", "Good,GoodGroup");
            put(m, "GoodRests", "Good,Firm,Storage,Rest,Type");
        }
        put(m, "Units", "ID,Good,DESCR,Type,Coef,BarCode,Weight,Code");
        put(m, "Prices", "Good,PriceType,Price");
        put(m, "Clients", CLIENTS);
        put(m, "ClientSegments", "ID,Sort,DESCR,PARENT");
        put(m, "ClientSegmentAssign", "Client,Segment");
        put(m, "Contracts", this == V54 ? "ID,Client,Firm,DESCR,PriceType,Debt,Discount" : "ID,Client,Firm,DESCR,PriceType,Debt,Discount,Sort");
        put(m, "Discounts", "ID,Discount,DESCR");
        put(m, "Route", "Client,WeekDay,Sequence");
        put(m, "Properties", "PropertyID,TableID,ObjectID,Value");
        put(m, "SalesHelp", "Client,Good,SalesPlan,SalesHistory");
        put(m, "Messages", "ID,DateTime,Author,TableID,ObjectID,Theme,Body,ActualDate,Status,ToDo");
        put(m, "Forms", this == V54 ? "ID,Body" : "ID,Body,UseChannel,UseSegment");
        put(m, "PrnForms", "DESCR,ObjectId,Body");
        put(m, "Requisites", "ID,DESCR,TableID,FieldID,DataType,Required");
        put(m, "ReqValues", this == V54 ? "ID,Requisite,Link,DESCR" : "ID,Requisite,Link,DESCR,DefaultValue");
        put(m, "Tasks", "ID,Type,Extra,Date,Client,DESCR,Color,EndDate,Picture");
        put(m, "DocReasons", this == V54 ? "ID,TableID,DESCR,Firm,Client,Contract,Info,Sum,Extra,Sort"
                : "ID,TableID,DESCR,Firm,Client,Contract,Info,Sum,Extra,Sort,Goods,CreditShipment,DateShipment");
        put(m, "DocColumns", "Document,Cell,Title,Value,Color");
        if (this == V55) {
            put(m, "ClientGoods", "Client,Good,Code");
            put(m, "Labels", "ID,Good,DESCR,Unit,Storage,Firm");
            put(m, "DocReasons67", "ID,DESCR,Date,Number,TableID,Firm,Client,Contract,Storage,PriceType,Sum,Debt,Comment,Discount,DocType,PaymentType,BankCard,UniqueId");
            put(m, "DocReasonTables", "Index,Doc,Good,Storage,Count,Unit,PriceType,Coef,Sum,Discount,DiscountSum,MarkingCodes");
        }
        return m;
    }

    /** Columns of the Reports rows that follow the Service line. */
    List<String> reportColumns() {
        return this == V54 ? cols("ID,DESCR,LOADR,PERIODR,UseClient,UseContract,UseGood")
                : cols("ID,DESCR,LOADR,PERIODR,UseClient,UseContract,UseGood,UseStorage");
    }

    /** Columns of the Tasks rows sent for FastTasks (updateTasks). */
    static List<String> taskColumns() {
        return cols("ID,Type,Extra,Date,Client,DESCR,Color,EndDate,Picture");
    }

    static List<String> messageColumns() {
        return cols("ID,DateTime,Author,TableID,ObjectID,Theme,Body,ActualDate,Status,ToDo");
    }

    static List<String> salesHelpColumns() {
        return cols("Client,Good,SalesPlan,SalesHistory");
    }

    private static void put(Map<String, List<String>> m, String name, String columns) {
        m.put(name, cols(columns));
    }

    static List<String> cols(String columns) {
        return Arrays.asList(columns.split(","));
    }
}
