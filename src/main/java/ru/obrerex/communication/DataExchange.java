/*
 * Moves data between the device's SQLite database (Globals.CurrentDatabase) and a server over the
 * inherited comm channel, reporting progress through the optional Activity. Most import and update
 * methods only pick a progress label, a target table and a column list and hand them to the
 * inherited importTable (full load) or updateTable (incremental). The other methods build
 * tab-separated request bodies from local tables, stream photo files and wait for an "OK" line,
 * apply fast rest and task updates, or save server reports as HTML files. Server answers are read
 * from the same comm stream the request went out on, so each method's request must come before its
 * reads. loadRouteReports drives loadRouteReport, which calls loadReport once per report to load.
 */
package ru.obrerex.communication;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.drarilix.common.Assert;
import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.communication.IDataExchangeActivity;
import ru.drarilix.multiversion.communication.InvalidCredentialsException;
import ru.drarilix.multiversion.documents.DrariLixContext;

public class DataExchange extends ru.drarilix.multiversion.communication.DataExchange {

    /**
     * Builds the base context from the global context, the current database and its SQLite handle,
     * so every query here acts on Globals.CurrentDatabase; Activity may be null and is checked
     * before each progress message.
     */
    public DataExchange(IDataExchangeActivity Activity) {
        super(new DrariLixContext(Globals.context, Globals.CurrentDatabase, Globals.CurrentDatabase.Database), Activity);
    }

    public boolean importGoods() throws IOException {

        // The comma-separated list names the Goods columns filled by the load; updateGoods uses
        // the same list without Extra.
        importTable("Загрузка товаров...", "Goods", "ID,Sort,DESCR,Parent,FullName,Fract,Rest,PriceEditable,VATValue,Picture,Color,Country,GTD,Form,Extra");

        return true;
    }

    public boolean updateGoods() throws IOException {

        // Rests are cleared before the incremental update, so any good whose row the update does
        // not rewrite ends with Rest=0 rather than an older value.
        Globals.CurrentDatabase.Database.execSQL("UPDATE Goods SET Rest=0");

        updateTable("Обновление товаров...", "Goods", "ID,Sort,DESCR,Parent,FullName,Fract,Rest,PriceEditable,VATValue,Picture,Color,Country,GTD,Form", false);
        return true;
    }

  public boolean importServiceData() throws IOException {

    if (comm == null)
      return false;

    // The service line is tab-separated: last load date, default price type, GPS scan period, GPS
    // send period and the flag for printing document numbers; the split limit of 8 leaves any
    // extra tabs inside the eighth field.
    String str = comm.ReceiveString();
    String[] data;

    data = str.split("\t", 8);

    String sarr[];
    int year = 2000;
    int month = 1, day = 1;
    int gpsscanperiod = 0, gpssendperiod = 0;
    boolean disableprintdocnumbers = false;
    // Fields are parsed in order and any failure is only logged, so values parsed before the
    // failure are kept: if data[2] is not a number, day, month and year keep their parsed values
    // while both GPS periods stay 0 and the flag stays false.
    try {
      // first field is the last load date as dd.MM.yyyy
      sarr = data[0].split("\\.");

      day = Integer.parseInt(sarr[0]);
      month = Integer.parseInt(sarr[1]);
      year = Integer.parseInt(sarr[2]);
      gpsscanperiod = Integer.parseInt(data[2]);
      gpssendperiod = Integer.parseInt(data[3]);
      disableprintdocnumbers = data[4].equals("1");
    } catch (Exception E) {
      Assert.logError(E);
    }
    // The Date(int, int, int) constructor takes years since 1900 and a zero-based month, so the
    // defaults 2000/1/1 become Date(100, 0, 1).
    year = year - 1900;
    Globals.CurrentDatabase.setLastLoadDate(new Date(year, month -1, day));
    // data[1] is read outside the try block, so a received line with no tab ends the method with
    // an exception after the last load date has been stored.
    Globals.CurrentDatabase.setDefaultPriceType(data[1]);
    Globals.CurrentDatabase.setDisablePrintDocNumbers(disableprintdocnumbers);

    Globals.CurrentDatabase.setGPSScanPeriod(gpsscanperiod);
    Globals.CurrentDatabase.setGPSSendPeriod(gpssendperiod);

    // The Reports table follows on the same stream; its LOADR column decides which reports
    // loadRouteReports requests.
    importTable("Загрузка служ. данных...", "Reports", "ID,DESCR,LOADR,PERIODR");

    return true;
  }

    public boolean ImportGoodGroups() throws IOException {

        importTable("Загрузка групп товаров...", "GoodGroups", "ID,Sort,DESCR");

        return true;
    }

    public boolean importStorages() throws IOException {

        importTable("Загрузка складов...", "Storages", "ID,Sort,DESCR");

        return true;
    }

    public boolean updateGoodGroups() throws IOException {

        updateTable("Обновление групп товаров...", "GoodGroups", "ID,Sort,DESCR", false);
        return true;
    }

    public boolean ImportUnits() throws IOException {

        importTable("Загрузка единиц...", "Units", "ID,Good,DESCR,Type,Coef,BarCode,Weight");

        return true;
    }

    public boolean updateUnits() throws IOException {

        updateTable("Обновление единиц...", "Units", "ID,Good,DESCR,Type,Coef,BarCode,Weight", false);
        return true;
    }

    public boolean ImportClients() throws IOException {

        importTable("Загрузка клиентов...", "Clients", "ID,Sort,DESCR,PARENT,Address,Debt,PriceType,Comment,OfficialName,Gruzopoluch,PaymentReq,OfficialAddress,INN,KPP,Color,Label,Discount,Firm,PriceTypeNotEditable,DiscountNotEditable,Phone,OKPO,Form,Latitude,Longitude,IsGroup");

        return true;
    }

    public boolean ImportClientSegments() throws IOException {

        importTable("Загрузка сегментов клиентов...", "ClientSegments", "ID,Sort,DESCR,PARENT");

        return true;
    }

    public boolean ImportClientSegmentAssign() throws IOException {

        importTable("Загрузка назначений сегментов клиентов...", "ClientSegmentAssign", "Client,Segment");

        return true;
    }

    public boolean ImportContracts() throws IOException {

        importTable("Загрузка договоров...", "Contracts", "ID,Client,Firm,DESCR,PriceType,Debt,Discount");

        return true;
    }

    public boolean ImportAgents() throws IOException {

        importTable("Загрузка агентов...", "Agents", "ID,DESCR");

        return true;
    }

    public boolean ImportDiscounts() throws IOException {

        importTable("Загрузка скидок...", "Discounts", "ID,Discount,DESCR");

        return true;
    }

    public boolean updateDiscounts() throws IOException {

        updateTable("Обновление скидок...", "Discounts", "ID,Discount,DESCR", false);
        return true;
    }

    public boolean ImportPriceTypes() throws IOException {

        importTable("Загрузка типов цен...", "PriceTypes", "ID,DESCR");

        return true;
    }

    public boolean updatePriceTypes() throws IOException {

        updateTable("Обновление типов цен...", "PriceTypes", "ID,DESCR", false);
        return true;
    }

    public boolean ImportPrices() throws IOException {

        importTable("Загрузка цен...", "Prices", "Good,PriceType,Price");

        return true;
    }

    public boolean updatePrices() throws IOException {

        updateTable("Обновление цен...", "Prices", "Good,PriceType,Price", false);
        return true;
    }

    public boolean ImportFirms() throws IOException {

        importTable("Загрузка фирм...", "Firms", "ID,DESCR,Sort,UseVAT,OfficialName,PaymentReq,OfficialAddress,INN,KPP,RegistrationCert,Rukovod,Predprin,Bookkeeper,OKPO");

        return true;
    }

    public boolean ImportRoutes() throws IOException {

        importTable("Загрузка маршрутов...", "Routes", "Client,WeekDay,Sequence");

        return true;
    }

    public boolean ImportProperties() throws IOException {

        importTable("Загрузка свойств...", "Properties", "PropertyID,TableID,ObjectID,Value");

        return true;
    }

    public boolean ImportSalesHelp() throws IOException {

        importTable("Загрузка подсказок продаж...", "SalesHelp", "Client,Good,SalesPlan,SalesHistory");

        return true;
    }

    public boolean ImportAnketForms() throws IOException {

        if (comm == null)
            return false;

        if (Activity != null)
          Activity.AppendText("Загрузка форм анкет...");

    // the received lines are skipped up to the first empty one
    while (comm.DataPresent() && comm.ReceiveString().length() != 0);

    if (Activity != null)
      Activity.AppendText("ОК\n");

    return true;
  }

    public boolean ImportMessages() throws IOException {

        importTable("Загрузка сообщений...", "Messages", "ID,DateTime,Author,TableID,ObjectID,Theme,Body,ActualDate,Status,ToDo");

        return true;
    }

    public boolean ImportSettings() throws IOException {

        importTable("Загрузка настроек...", "Settings", "ID,Value");

        return true;
    }

    public boolean ImportForms() throws IOException {

        importTable("Загрузка форм...", "Forms", "ID,Body");

        return true;
    }

    public boolean ImportRequisites() throws IOException {

        importTable("Загрузка реквизитов...", "Requisites", "ID,DESCR,TableID,FieldID,DataType");

        return true;
    }

    public boolean ImportReqValues() throws IOException {

        importTable("Загрузка знач. реквизитов...", "ReqValues", "ID,Requisite,Link,DESCR");

        return true;
    }

    public boolean ImportTasks() throws IOException {

        importTable("Загрузка заданий...", "Tasks", "ID,Type,Extra,Date,Client,DESCR,Color,EndDate");

        return true;
    }

    public boolean updateTasks(boolean SendOnly) throws IOException {

        // Unlike ImportTasks, the update list leaves out Color and EndDate.
        updateTable("Обновление заданий...", "Tasks", "ID,Type,Extra,Date,Client,DESCR", false);
        return true;
    }

    /**
     * The body is the "GPSClient" command line followed by the caller's location text, sent as one
     * request.
     */
    public void sendClientLocations(String locs) throws MessageException {

        if (Activity != null)
          Activity.AppendText("Выгрузка координат клиентов\n");

        try {
            String answer = sendRequestGetAnswer("GPSClient\r\n" + locs);
            // ClientsGPS is cleared only when the answer is exactly "OK", so after any other
            // answer or rejected credentials the same locations stay queued for the next call.
            if (answer.equals("OK"))
                Globals.CurrentDatabase.Database.execSQL("DELETE FROM ClientsGPS");
        } catch (InvalidCredentialsException E) {
          ;
        }
    }

    /**
     * The body is "MSGStatus\r\n" followed by one "ID\tStatus\r\n" line per message; with two
     * messages it is three lines, and with none nothing is sent and no progress is shown.
     */
    public void sendMessageStatuses() throws MessageException {

        boolean empty = true;

        StringBuilder str = new StringBuilder();

        str.append("MSGStatus");
        str.append("\r\n");

        Cursor cur = Globals.CurrentDatabase.Database.rawQuery("SELECT ID,Status FROM Messages", null);

        while (cur.moveToNext()) {
            str.append(cur.getString(0));
            str.append("\t");
            str.append(cur.getInt(1));
            str.append("\r\n");
            empty = false;
        }
        cur.close();

        if (!empty) {

          if (Activity != null)
            Activity.AppendText("Выгрузка статусов сообщений...");

        sendRequestCheckAnswer(str.toString(), true);

          if (Activity != null)
            Activity.AppendText("ОК\n");
        }
    }

    public void loadMessages() throws MessageException, IOException {

        // The request must go out first, since ImportMessages then reads the message table off the
        // same channel.
        sendRequestCheckAnswer("Messages\r\n", false);
        ImportMessages();
    }

    /**
     * Each file goes out as a header line (agent code, server file name, local name, byte length),
     * SendFinish, the raw bytes, Flush, and then one answer line is read; any answer other than
     * "OK" throws and stops the loop, leaving later files unsent.
     */
    public void sendPhotos(String FileNameOnServer, String FolderPath, boolean DeleteAfterSend) throws IOException, MessageException {

        if (comm == null)
            return;

        String answer;
        byte[] buffer = new byte[16384];
        File folder = new File(FolderPath);

        if (!folder.exists()) {
            String message = "Каталог фотографий " + FolderPath + " не существует";
            Assert.trace(message);
          Assert.logError(message);
            return;
        }

        String[] fileNames = folder.list();
        if (fileNames.length == 0) {

          if (Activity != null)
            Activity.AppendText("Фотографии не найдены\n");

          return;
        }

        for (String name : fileNames) {

            File file = new File(folder.getPath() + "/" + name);
            // Zero-length files are skipped and never deleted, so they stay in the folder across
            // calls.
            if (file.length() == 0)
                continue;


            if (Activity != null)
              Activity.AppendText("Выгрузка файла " + file.getName() + "...");

            // The length in the header tells the receiver how many raw bytes follow; a 20480-byte
            // file is sent as a 16384-byte chunk and a 4096-byte chunk.
            String str = String.format("%s\t%s\t%s\t%d\r\n", Globals.CurrentDatabase.getAgentCode(), FileNameOnServer, file.getName(), file.length());
            comm.SendString(str);
            comm.SendFinish();

            int n;
            FileInputStream in = new FileInputStream(file.getPath());
            try {
                while ((n = in.read(buffer)) > 0)
                    comm.SendData(buffer, n);

                comm.Flush();
            } finally {
                in.close();
            }

            answer = comm.ReceiveString();
            if (!answer.equals("OK"))
                throw new MessageException(answer);

            // Deletion happens only after the server's "OK", so a failed upload leaves the file
            // for the next run.
            if (DeleteAfterSend)
                file.delete();

          if (Activity != null)
            Activity.AppendText("ОК\n");
        }
    }

    /**
     * Uploads the task report photos that TaskReportPhotos has not marked as sent and that exist
     * in the reports subfolder, using the same header, bytes and answer protocol as sendPhotos
     * with "Client" as the server file name.
     */
    public void sendPhotoReports(String FolderPath) throws IOException, MessageException {

        if (comm == null)
            return;

        String answer;
        byte[] buffer = new byte[16384];

        String dirname = FolderPath + "/Отчеты о выполнении";
        File dir = new File(dirname);
        // mkdirs makes sure the subfolder exists; a freshly created one simply holds no files to
        // upload.
        dir.mkdirs();

        ArrayList<File> files = new ArrayList<File>(0);

        Cursor cur = Globals.CurrentDatabase.Database.rawQuery("SELECT Photo FROM TaskReportPhotos WHERE Sent<>1", null);
        while (cur.moveToNext()) {
            File file = new File(dirname + "/" + cur.getString(0));
            if (file.exists())
                files.add(file);
        }
        cur.close();

        if (files.size() == 0) {
            if (Activity != null)
              Activity.AppendText("Новых фотографий нет\n");
            return;
        }

        // One compiled statement is reused for every file and closed in the finally block even
        // when an upload throws.
        SQLiteStatement stat = Globals.CurrentDatabase.Database.compileStatement("UPDATE TaskReportPhotos SET Sent=1 WHERE Photo=?1");

        try {
        for (File file : files) {

            if (file.length() == 0)
                continue;

          if (Activity != null)
              Activity.AppendText("Выгрузка файла " + file.getName() + "...");

            String str = String.format("%s\t%s\t%s\t%d\r\n", Globals.CurrentDatabase.getAgentCode(), "Client", file.getName(), file.length());
            comm.SendString(str);
            comm.SendFinish();

            int n;
            FileInputStream in = new FileInputStream(file.getPath());
            try {
                while ((n = in.read(buffer)) > 0)
                    comm.SendData(buffer, n);

                comm.Flush();
            } finally {
                in.close();
            }

            answer = comm.ReceiveString();
            if (!answer.equals("OK"))
                throw new MessageException(answer);

            // A row is marked sent only after the server's "OK", so when an upload fails the rows
            // for files that were not uploaded stay unsent for a later retry.
            stat.bindString(1, file.getName());
            stat.execute();

          if (Activity != null)
              Activity.AppendText("ОК\n");
        }
        } finally {
            stat.close();
        }
    }

    /**
     * After the server accepts "FastRests", all rests are cleared and then set from received
     * "ID\tRest" lines until an empty line; goods the server does not list keep a rest of 0.
     */
    public void loadFastRests() throws MessageException, IOException {

        if (comm == null)
            return;

        if (Activity != null)
          Activity.AppendText("Обновление остатков...");

        SQLiteStatement stat = Globals.CurrentDatabase.Database.compileStatement("UPDATE Goods SET Rest=?2 WHERE ID=?1");

        String line;

        try {
            sendRequestCheckAnswer("FastRests", true);
            // the rests are zeroed only once the server has taken the request
            Globals.CurrentDatabase.Database.execSQL("UPDATE Goods SET Rest=0");

            // The memory journal and synchronous=OFF speed up the many single-row updates; the
            // finally block switches back to DELETE and FULL whether or not the load succeeded.
            Cursor cur = Globals.CurrentDatabase.Database.rawQuery("PRAGMA journal_mode=MEMORY", null);
            cur.close();

            cur = Globals.CurrentDatabase.Database.rawQuery("PRAGMA synchronous=OFF", null);
            cur.close();

            for (line = comm.ReceiveString(); line.length() > 0; line = comm.ReceiveString()) {
                String[] arr = line.split("\t");

                stat.bindString(1, arr[0]);
                stat.bindString(2, arr[1]);

                stat.execute();
            }

            if (Activity != null)
                Activity.AppendText("ОК\n");

        } finally {
            stat.close();

            Cursor cur = Globals.CurrentDatabase.Database.rawQuery("PRAGMA journal_mode=DELETE", null);
            if (cur != null)
                cur.close();

            cur = Globals.CurrentDatabase.Database.rawQuery("PRAGMA synchronous=FULL", null);
            if (cur != null)
                cur.close();
        }
    }

    public void loadFastTasks() throws MessageException, IOException {

      if (Activity != null)
        Activity.AppendText("Обновление заданий...");

      try {
            sendRequestCheckAnswer("FastTasks", true);
            Cursor cur = Globals.CurrentDatabase.Database.rawQuery("PRAGMA journal_mode=MEMORY", null);
            cur.close();

            cur = Globals.CurrentDatabase.Database.rawQuery("PRAGMA synchronous=OFF", null);
            cur.close();

            updateTasks(true);

        } finally {
            Cursor cur = Globals.CurrentDatabase.Database.rawQuery("PRAGMA journal_mode=DELETE", null);
            if (cur != null)
                cur.close();

            cur = Globals.CurrentDatabase.Database.rawQuery("PRAGMA synchronous=FULL", null);
            if (cur != null)
                cur.close();
        }
    }

    public void loadReport(String ReportID, String ReportName, String params) throws MessageException, IOException {

        if (comm == null)
            return;

      if (Activity != null)
        Activity.AppendText("Загрузка отчёта " + ReportName + "\n");

        // The request is three lines: the "Report" command, the report ID and the parameter text,
        // for example the client list built by loadRouteReport.
        sendRequestCheckAnswer("Report\r\n" + ReportID + "\r\n" + params + "\r\n", false);

        String line;
        OutputStreamWriter writer;
        String[] arr;

      if (Activity != null)
        Activity.AppendText("Сервер подготавливает отчёт\n");

        // The answer is a series of blocks, each a header line "par1\tpar2\tcharset" followed by
        // body lines up to an empty line; an empty header line or the end of data ends the whole
        // loop, and each block becomes one file.
        while (comm.DataPresent()) {

            line = comm.ReceiveString();
            if (line.length() == 0)
                break;

          if (Activity != null)
            Activity.AppendText("Загрузка отчёта...");

            arr = line.split("\t");

            if (arr.length < 1)
                throw new MessageException("Неверное число параметров отчёта");

            String par1 = arr[0].trim();

            String par2 = arr.length > 1 ? arr[1].trim() : "";
            // When the header has fewer than three fields, the body is written in Windows-1251.
            String charset = arr.length > 2 ? arr[2].trim() : "Windows-1251";

            // For report ID "R1" and the header "A\tB", the name is "R1_A_B.htm" before it is
            // passed through Globals.checkFileName.
            String fileName = ReportID + "_" + par1 + "_" + par2 + ".htm";
            fileName = Globals.checkFileName(fileName);

            File file = new File(Globals.CurrentDatabase.getReportsDir() + "/" + fileName);
            // The old file is removed first, and if writing fails the done flag leaves it false so
            // the partial file is deleted in the finally block.
            file.delete();

            FileOutputStream out = new FileOutputStream(file);
            boolean done = false;
            try {
                writer = new OutputStreamWriter(out, charset);

                while (comm.DataPresent()) {

                    line = comm.ReceiveString();
                    if (line.length() == 0)
                        break;

                    // Lines are written without any separator, so the body lines are joined end to
                    // end in the file.
                    writer.write(line);
                }

                // Closing the writer flushes the encoder before done is set; out.close in the
                // finally block also covers the case where writing threw.
                writer.close();
                done = true;
            } finally {
                out.close();
                if (!done)
                    file.delete();
            }

          if (Activity != null)
            Activity.AppendText("ОК\n");
        }
    }

    // Day of week numbered from Monday = 1 to Sunday = 7
    private int getCurrentWeekDay() {
        // Calendar numbers the days from SUNDAY=1 to SATURDAY=7, so each case shifts the value
        // onto the Monday-first scale; 0 comes back only for a value outside those seven
        // constants.
        int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        switch (weekday) {
            case Calendar.MONDAY:
                return 1;
            case Calendar.TUESDAY:
                return 2;
            case Calendar.WEDNESDAY:
                return 3;
            case Calendar.THURSDAY:
                return 4;
            case Calendar.FRIDAY:
                return 5;
            case Calendar.SATURDAY:
                return 6;
            case Calendar.SUNDAY:
                return 7;
        }
        return 0;
    }

    private void loadRouteReport(String id, String descr) throws MessageException, IOException {
        int weekday = getCurrentWeekDay();
        // The weekday from getCurrentWeekDay is compared directly with Routes.WeekDay, so the
        // route table must use the same Monday=1 to Sunday=7 numbering.
        String query = "SELECT Client FROM Routes WHERE WeekDay = " + Integer.toString(weekday);
        Cursor cur = Globals.CurrentDatabase.Database.rawQuery(query, null);
        try {
            String clientIDs = "";
            while (cur.moveToNext()) {
                String clientID = cur.getString(0);
                if (clientIDs.length() > 0)
                    clientIDs += "\t \r\n";
                // Client IDs are trimmed and joined by "\t \r\n": rows " 12 " and "34" give "12\t
                // \r\n34", which becomes the parameter text of loadReport.
                clientIDs += clientID.trim();
            }
            // When no client is routed for today, the report is not requested at all.
            if (clientIDs.length() > 0) {
                String reportName = descr.trim();
                loadReport(id, reportName, clientIDs);
            }
        } finally {
            cur.close();
        }
    }

    /**
     * Requests one route report for each Reports row whose LOADR is 1; the cursor stays open while
     * each nested loadReport reads from the server.
     */
    public void loadRouteReports() throws MessageException, IOException {
        Cursor cur = Globals.CurrentDatabase.Database.rawQuery("SELECT ID,DESCR,LOADR FROM Reports;", null);
        while (cur.moveToNext()) {
            if (cur.getShort(2) == 1)
                loadRouteReport(cur.getString(0), cur.getString(1));
        }
        cur.close();
    }
}
