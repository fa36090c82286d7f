/*
 * Exchanges data between the local SQLite database held in Globals.CurrentDatabase and a server,
 * over the inherited comm connection, with progress text sent to the optional Activity. Most
 * import and update methods pass a progress caption, a table name and a comma-separated column
 * list to the inherited importTable or updateTable. The rest run their own line-based exchanges:
 * reading the service header, uploading photo files as a header line followed by raw bytes and an
 * "OK" reply, bulk-loading stock rests, and saving report files. Methods that download data first
 * send a request through sendRequestCheckAnswer and only then read the reply stream.
 */
package ru.renmelio.communication;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;

import ru.drarilix.common.Assert;
import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.communication.IDataExchangeActivity;
import ru.drarilix.multiversion.communication.InvalidCredentialsException;

/**
 * Adds table-specific synchronization on top of the shared multiversion exchange logic; every
 * method relies on comm, Activity and Globals.CurrentDatabase.
 */
public class DataExchange extends ru.drarilix.multiversion.communication.DataExchange
{
	/**
	 * Builds the document context from the global Android context, the current database and its
	 * SQLite handle, so Globals must already hold an open database before construction.
	 */
	public DataExchange(IDataExchangeActivity Activity)
	{
		super(new ru.drarilix.multiversion.documents.DrariLixContext(ru.drarilix.multiversion.Globals.context, ru.drarilix.multiversion.Globals.CurrentDatabase, ru.drarilix.multiversion.Globals.CurrentDatabase.Database), Activity);
	}

	/**
	 * Returns true unconditionally; failures reach the caller only as exceptions thrown by
	 * importTable.
	 */
	public boolean importGoods() throws IOException
	{
		importTable("Загрузка товаров...", "Goods",
			// столбцы
			"ID,Sort,DESCR,Parent,FullName,Fract,Rest,PriceEditable,VATValue,Picture,Color,Country,GTD,Form,Extra,LongDescr,CountryCode");
		
		return true;
	}
	
	public boolean updateGoods() throws IOException
	{
		// Zeroing the rests and applying the update share one transaction, so an exception rolls
		// both back and the old rests survive; after a commit, goods whose Rest the update does
		// not set stay at zero.
		ru.drarilix.multiversion.Globals.CurrentDatabase.Database.beginTransaction();
		try
		{
			ru.drarilix.multiversion.Globals.CurrentDatabase.Database.execSQL("UPDATE Goods SET Rest=0");
			updateTable("Обновление товаров...", "Goods",
				// столбцы
				"ID,Sort,DESCR,Parent,FullName,Fract,Rest,PriceEditable,VATValue,Picture,Color,Country,GTD,Form,Extra,LongDescr,CountryCode", false);
			ru.drarilix.multiversion.Globals.CurrentDatabase.Database.setTransactionSuccessful();
		}
		finally
		{
			ru.drarilix.multiversion.Globals.CurrentDatabase.Database.endTransaction();
		}

		return true;
	}
	
	/**
	 * Reads one tab-separated header line, split into at most 8 fields: a dot-separated
	 * day.month.year, the default price type, the GPS scan period, the GPS send period and a
	 * "1"/other flag. It stores these settings and then loads the Reports table; it returns false
	 * only when there is no connection.
	 */
	public boolean importServiceData() throws IOException
	{
		if (comm == null)
			return false;

		String line = comm.ReceiveString();
		String[] parts = line.split("\t", 8);
		
		int day = 1;
		int month = 1;
		int year = 2000;
		int gpsScanPeriod = 0;
		int gpsSendPeriod = 0;
		boolean disablePrintDocNumbers = false;
    
		// Parsing stops at the first bad field and the rest keep their defaults; for example, if
		// the year part fails to parse, day and month keep their parsed values, year stays 2000,
		// both GPS periods stay 0 and the flag stays false.
		try
		{
			String[] dt = parts[0].split("\\.");
			day = Integer.parseInt(dt[0]);
			month = Integer.parseInt(dt[1]);
			year = Integer.parseInt(dt[2]);
			
			gpsScanPeriod = Integer.parseInt(parts[2]);
			gpsSendPeriod = Integer.parseInt(parts[3]);
			disablePrintDocNumbers = parts[4].equals("1");
		}
		catch(Exception e)
		{
			Assert.logError(e);
		}

		// The legacy Date constructor takes the year as an offset from 1900 and a zero-based
		// month, so a parsed month of 3 is passed as 2; out-of-range parts roll over rather than
		// fail.
		ru.drarilix.multiversion.Globals.CurrentDatabase.setLastLoadDate(new java.util.Date(year - 1900, month - 1, day));

		// parts[1] is read outside the try block, so a header line with no tab throws
		// ArrayIndexOutOfBoundsException out of the method.
		ru.drarilix.multiversion.Globals.CurrentDatabase.setDefaultPriceType(parts[1]);
		
		ru.drarilix.multiversion.Globals.CurrentDatabase.setDisablePrintDocNumbers(disablePrintDocNumbers);
		
		ru.drarilix.multiversion.Globals.CurrentDatabase.setGPSScanPeriod(gpsScanPeriod);
		ru.drarilix.multiversion.Globals.CurrentDatabase.setGPSSendPeriod(gpsSendPeriod);
		// The LOADR column loaded here is the flag that loadRouteReports later checks for 1.
		importTable("Загрузка служ. данных...", "Reports", "ID,DESCR,LOADR,PERIODR");
		
		return true;
	}

	public boolean ImportGoodGroups() throws IOException
	{
		importTable("Загрузка групп товаров...", "GoodGroups", "ID,Sort,DESCR,PARENT");
		
		return true;
	}

	public boolean importStorages() throws IOException
	{
		importTable("Загрузка складов...", "Storages", "ID,Sort,DESCR");
		
		return true;
	}

	/**
	 * Same column list as ImportGoodGroups, but merged into existing rows through updateTable with
	 * the flag set to true.
	 */
	public boolean updateGoodGroups() throws IOException
	{
		updateTable("Обновление групп товаров...", "GoodGroups", "ID,Sort,DESCR,PARENT", true);
		
		return true;
	}

	public boolean ImportUnits() throws IOException
	{
		importTable("Загрузка единиц...", "Units", "ID,Good,DESCR,Type,Coef,BarCode,Weight,Code");
		
		return true;
	}
	
	public boolean updateUnits() throws IOException
	{
		updateTable("Обновление единиц...", "Units", "ID,Good,DESCR,Type,Coef,BarCode,Weight,Code", true);
		
		return true;
	}

	public boolean ImportClients() throws IOException
	{
		importTable("Загрузка клиентов...", "Clients",
			// названия столбцов
			"ID,Sort,DESCR,PARENT,Address,Debt,PriceType,Comment"
				+ ",OfficialName,Gruzopoluch,PaymentReq,OfficialAddress"
				+ ",INN,KPP,Color,Label,Discount,Firm,PriceTypeNotEditable,DiscountNotEditable"
				+ ",Phone,OKPO,Form"
				+ ",Latitude,Longitude,IsGroup,Extra,LongDescr");
		
		return true;
	}

	public boolean ImportClientSegments() throws IOException
	{
		importTable("Загрузка сегментов клиентов...", "ClientSegments", "ID,Sort,DESCR,PARENT");
		
		return true;
	}

	public boolean ImportClientSegmentAssign() throws IOException
	{
		importTable("Загрузка назначений сегментов клиентов...", "ClientSegmentAssign", "Client,Segment");
		
		return true;
	}

	public boolean ImportContracts() throws IOException
	{
		importTable("Загрузка договоров...", "Contracts", "ID,Client,Firm,DESCR,PriceType,Debt,Discount");
		
		return true;
	}

	public boolean ImportAgents() throws IOException
	{
		importTable("Загрузка агентов...", "Agents", "ID,DESCR");
		
		return true;
	}

	public boolean ImportDiscounts() throws IOException
	{
		importTable("Загрузка скидок...", "Discounts", "ID,Discount,DESCR");
		
		return true;
	}

	public boolean updateDiscounts() throws IOException
	{
		updateTable("Обновление скидок...", "Discounts", "ID,Discount,DESCR", true);
		
		return true;
	}

	public boolean ImportPriceTypes() throws IOException
	{
		importTable("Загрузка типов цен...", "PriceTypes", "ID,DESCR");
		
		return true;
	}

	public boolean updatePriceTypes() throws IOException
	{
		updateTable("Обновление типов цен...", "PriceTypes", "ID,DESCR", true);
		
		return true;
	}

	public boolean ImportPrices() throws IOException
	{
		importTable("Загрузка цен...", "Prices", "Good,PriceType,Price");
		
		return true;
	}

	public boolean updatePrices() throws IOException
	{
		updateTable("Обновление цен...", "Prices", "Good,PriceType,Price", true);
		
		return true;
	}

	public boolean ImportFirms() throws IOException
	{
		importTable("Загрузка фирм...", "Firms", "ID,DESCR,Sort,UseVAT,OfficialName,PaymentReq,OfficialAddress,INN,KPP,RegistrationCert,Rukovod,Predprin,Bookkeeper,OKPO");
		
		return true;
	}

	public boolean ImportRoutes() throws IOException
	{
		importTable("Загрузка маршрутов...", "Routes", "Client,WeekDay,Sequence");
		
		return true;
	}

	public boolean ImportProperties() throws IOException
	{
		importTable("Загрузка свойств...", "Properties", "PropertyID,TableID,ObjectID,Value");
		
		return true;
	}

	public boolean ImportSalesHelp() throws IOException
	{
		importTable("Загрузка подсказок продаж...", "SalesHelp", "Client,Good,SalesPlan,SalesHistory");
		
		return true;
	}

	/**
	 * Reads and discards the form block line by line until an empty line arrives or no data is
	 * pending, so the stream stays aligned for the next block; nothing is stored.
	 */
	public boolean ImportAnketForms() throws IOException
	{
		String line;
		
		if (comm == null)
			return false;

		if (Activity != null)
			Activity.AppendText("Загрузка форм анкет...");
		while (comm.DataPresent())
		{
			line = comm.ReceiveString();
			if (line.length() == 0)
				break;
		}
		
		if (Activity != null)
			Activity.AppendText("ОК\n");
		
		return true;
	}

	public boolean ImportMessages() throws IOException
	{
		importTable("Загрузка сообщений...", "Messages", "ID,DateTime,Author,TableID,ObjectID,Theme,Body,ActualDate,Status,ToDo");
		
		return true;
	}

	public boolean ImportSettings() throws IOException
	{
		importTable("Загрузка настроек...", "Settings", "ID,Value");
		
		return true;
	}
	
	public boolean ImportForms() throws IOException
	{
		importTable("Загрузка форм...", "Forms", "ID,Body");
		
		return true;
	}
	
	public boolean ImportPrnForms() throws IOException
	{
		importTable("Загрузка печатных форм...", "PrnForms", "DESCR,ObjectId,Body");
		
		return true;
	}

	public boolean ImportRequisites() throws IOException
	{
		importTable("Загрузка реквизитов...", "Requisites", "ID,DESCR,TableID,FieldID,DataType");
		
		return true;
	}

	public boolean ImportReqValues() throws IOException
	{
		importTable("Загрузка знач. реквизитов...", "ReqValues", "ID,Requisite,Link,DESCR");
		
		return true;
	}

	public boolean ImportTasks() throws IOException
	{
		importTable("Загрузка заданий...", "Tasks", "ID,Type,Extra,Date,Client,DESCR,Color,EndDate");
		
		return true;
	}

	/**
	 * Uses the same task column list as ImportTasks.
	 */
	public boolean updateTasks(boolean keepExisting) throws IOException
	{
		updateTable("Обновление заданий...", "Tasks", "ID,Type,Extra,Date,Client,DESCR,Color,EndDate", true);
		
		return true;
	}

	/**
	 * Sends the request word followed by the caller's text and empties ClientsGPS only when the
	 * reply is exactly "OK". An InvalidCredentialsException is caught and ignored, so in that case
	 * nothing is deleted and the caller sees no error.
	 */
	public void sendClientLocations(String selectedClients) throws MessageException
	{
		String line;
		
		if (Activity != null)
			Activity.AppendText("Выгрузка координат клиентов\n");
		
		try
		{
			line = sendRequestGetAnswer("GPSClient\r\n" + selectedClients);
			if (line.equals("OK"))
				ru.drarilix.multiversion.Globals.CurrentDatabase.Database.execSQL("DELETE FROM ClientsGPS");
		}
		catch (InvalidCredentialsException e) { }
	}

	public void sendMessageStatuses() throws MessageException
	{
		// Builds one request of the form "MSGStatus", then an "ID<tab>Status" line per message; a
		// row ("A", 2) adds "A\t2\r\n".
		StringBuilder str = new StringBuilder();
		str.append("MSGStatus\r\n");

		boolean IsEmpty = true;
		Cursor cur = ru.drarilix.multiversion.Globals.CurrentDatabase.Database.rawQuery("SELECT ID,Status FROM Messages", null);
		while (cur.moveToNext())
		{
			str.append(cur.getString(0)).append("\t").append(cur.getInt(1)).append("\r\n");
			IsEmpty = false;
		}
		cur.close();
		
		// With no messages, nothing is sent and no progress text appears.
		if (!IsEmpty)
		{
			if (Activity != null)
				Activity.AppendText("Выгрузка статусов сообщений...");
			
			sendRequestCheckAnswer(str.toString(), true);
			
			if (Activity != null)
				Activity.AppendText("ОК\n");
		}
	}

	/**
	 * The server must accept the request before ImportMessages starts reading the reply.
	 */
	public void loadMessages() throws MessageException, IOException
	{
		sendRequestCheckAnswer("Messages\r\n", false);
		ImportMessages();
	}

	/**
	 * For each non-empty file in the directory, it sends a header line
	 * "agentCode<tab>clientCode<tab>fileName<tab>byteLength", then the file bytes in 16 KiB
	 * chunks, then waits for "OK". A non-"OK" reply throws MessageException carrying the reply
	 * text and stops the remaining files.
	 */
	public void sendPhotos(String ClientCode, String PhotosDirName, boolean removePhotos) throws IOException, MessageException
	{
		if (comm == null)
			return;
		
		File DataFile;
		FileInputStream DataStream;
		String line;
		int nread;
		
		byte[] buf = new byte[16384];

		File DataDir = new File(PhotosDirName);
		if(!DataDir.exists())
		{
			Assert.trace("Каталог фотографий " + PhotosDirName + " не существует");
			Assert.logError("Каталог фотографий " + PhotosDirName + " не существует");
			return;
		}

		String FileNames[] = DataDir.list();
		// An empty directory ends the upload with a notice rather than an error.
		if (FileNames.length == 0)
		{
			if (Activity != null)
				Activity.AppendText("Фотографии не найдены\n");
			return;
		}
		
		// передаём файлы с фотографиями
		for (String FileName : FileNames)
		{
			DataFile = new File(DataDir.getPath() + "/" + FileName);

			// пропускаем файлы нулевой длины
			if (DataFile.length() == 0)
				continue;

			String FileHeader;
			
			if (Activity != null)
				Activity.AppendText("Выгрузка файла " + DataFile.getName() + "...");
			
			// The declared length is the same value the byte stream delivers, so the receiver can
			// tell where this file ends.
			FileHeader = String.format("%s\t%s\t%s\t%d\r\n", ru.drarilix.multiversion.Globals.CurrentDatabase.getAgentCode(), ClientCode, DataFile.getName(), DataFile.length());
			comm.SendString(FileHeader);
			comm.SendFinish();
			
			// The stream is closed in the finally block, also when SendData throws.
			DataStream = new FileInputStream(DataFile.getPath());
			try
			{
				// read returns -1 at end of file, so the loop stops there; any positive count is
				// forwarded exactly.
				while ((nread = DataStream.read(buf)) > 0)
					comm.SendData(buf, nread);
				comm.Flush();
			}
			finally
			{
				DataStream.close();
			}
			
			line = comm.ReceiveString();
			if (!line.equals("OK"))
				throw new MessageException(line);
			
			// A file is deleted only after the server has confirmed it, so a failed upload keeps
			// the file for a later attempt.
			if (removePhotos)
				DataFile.delete();
			
			if (Activity != null)
				Activity.AppendText("ОК\n");
		}
	}
	
	/**
	 * Uploads the report photos listed in TaskReportPhotos whose Sent flag is not 1 and whose
	 * files exist in the report subfolder, then marks each one as sent after the server confirms
	 * it. It uses the same header-bytes-"OK" protocol as sendPhotos.
	 */
	public void sendPhotoReports(String ProductDir) throws IOException, MessageException
	{
		if (comm == null)
			return;

		File DataFile;
		FileInputStream DataStream;
		String line;
		int nread;

		int i;
		ArrayList<File> photoFiles = new ArrayList<File>();
		byte buf[] = new byte[16384];

		String PhotosDirName;
		
		PhotosDirName = ProductDir + "/Отчеты о выполнении";
		File DataDir = new File(PhotosDirName);
		// The folder is created when missing, so a first run simply finds no files.
		if(!DataDir.exists())
			DataDir.mkdirs();
		
		Cursor cur = ru.drarilix.multiversion.Globals.CurrentDatabase.Database.rawQuery("SELECT Photo FROM TaskReportPhotos WHERE Sent<>1", null);
		while(cur.moveToNext())
		{
			DataFile = new File(PhotosDirName + "/" + cur.getString(0));
			if (DataFile.exists())
				photoFiles.add(DataFile);
		}
		cur.close();
		
		if (photoFiles.size() == 0)
		{
			if (Activity != null)
				Activity.AppendText("Новых фотографий нет\n");
			return;
		}
		
		// One compiled statement is reused for every file and closed in the finally block even
		// when an upload throws.
		SQLiteStatement sql = ru.drarilix.multiversion.Globals.CurrentDatabase.Database.compileStatement("UPDATE TaskReportPhotos SET Sent=1 WHERE Photo=?1");
		
		try
		{
			// передаём файлы с фотографиями
			for (i = 0; i < photoFiles.size(); i++)
			{
				DataFile = photoFiles.get(i);
				
				// пропускаем файлы нулевой длины
				if (DataFile.length() == 0)
					continue;

				// Every report photo is sent under this fixed client code instead of a real
				// client.
				String ClientCode = "Client"; // Фотоотчет храним под фейковым контрагентом
				String FileHeader;
				
				if (Activity != null)
					Activity.AppendText("Выгрузка файла " + DataFile.getName() + "...");
				
				FileHeader = String.format("%s\t%s\t%s\t%d\r\n", ru.drarilix.multiversion.Globals.CurrentDatabase.getAgentCode(), ClientCode, DataFile.getName(), DataFile.length());
				comm.SendString(FileHeader);
				comm.SendFinish();
				
				DataStream = new FileInputStream(DataFile.getPath());
				try
				{
					while ((nread = DataStream.read(buf)) > 0)
						comm.SendData(buf, nread);
					comm.Flush();
				}
				finally
				{
					DataStream.close();
				}
				
				line = comm.ReceiveString();
				if (!line.equals("OK"))
					throw new MessageException(line);
				
				// Marking happens per file right after "OK", so if a later file fails, earlier
				// ones stay marked and the rest keep Sent<>1 for a retry; zero-length files are
				// skipped and never marked.
				sql.bindString(1, DataFile.getName());
				sql.execute();
				
				if (Activity != null)
					Activity.AppendText("ОК\n");
			}
		}
		finally
		{
			sql.close();
		}
	}

	/**
	 * Requests "FastRests", then zeroes every Goods.Rest and reads "ID<tab>Rest" lines until an
	 * empty line, all in one transaction. Durability is lowered to synchronous=OFF for the bulk
	 * write and restored to FULL in the finally block.
	 */
	public void loadFastRests() throws MessageException, IOException
	{
		if (comm == null)
			return;
		
		String line;
		
		if (Activity != null)
			Activity.AppendText("Обновление остатков...");
		
		SQLiteStatement fastrests_sql;
		// The placeholders are numbered, so ?1 binds the ID and ?2 the rest regardless of their
		// order in the SQL.
		fastrests_sql = ru.drarilix.multiversion.Globals.CurrentDatabase.Database.compileStatement("UPDATE Goods SET Rest=?2 WHERE ID=?1");
		try
		{
			sendRequestCheckAnswer("FastRests", true);
			
			Cursor cur = ru.drarilix.multiversion.Globals.CurrentDatabase.Database.rawQuery("PRAGMA synchronous=OFF", null);
			cur.close();
			
			// The transaction begins only after the request succeeds, so a failed request reaches
			// endTransaction with no open transaction; the catch in the finally block logs that
			// error instead of letting it hide the original one.
			ru.drarilix.multiversion.Globals.CurrentDatabase.Database.beginTransaction();
			ru.drarilix.multiversion.Globals.CurrentDatabase.Database.execSQL("UPDATE Goods SET Rest=0");
			
			String[] datacols;
			
			while (true)
			{
				line = comm.ReceiveString();
				if (line.length() <= 0)
					break;
				
				// A line without a tab leaves datacols with one element, so datacols[1] throws and
				// the whole transaction, including the zeroing, is rolled back.
				datacols = line.split("\t");
				
				fastrests_sql.bindString(1, datacols[0]);
				fastrests_sql.bindString(2, datacols[1]);
				
				fastrests_sql.execute();
			}
			
			ru.drarilix.multiversion.Globals.CurrentDatabase.Database.setTransactionSuccessful();
			
			if (Activity != null)
				Activity.AppendText("ОК\n");
		}
		finally
		{
			try
			{
				ru.drarilix.multiversion.Globals.CurrentDatabase.Database.endTransaction();
			}
			catch (Exception e)
			{
				Assert.logError(e);
			}
			
			fastrests_sql.close();
			
			Cursor cur = ru.drarilix.multiversion.Globals.CurrentDatabase.Database.rawQuery("PRAGMA synchronous=FULL", null);
			if (cur != null)
				cur.close();
		}
	}

	public void loadFastTasks() throws MessageException, IOException
	{
		if (Activity != null)
			Activity.AppendText("Обновление заданий...");
		
		try
		{
			sendRequestCheckAnswer("FastTasks", true);
			
			Cursor cur = ru.drarilix.multiversion.Globals.CurrentDatabase.Database.rawQuery("PRAGMA journal_mode=MEMORY", null);
			cur.close();
			
			cur = ru.drarilix.multiversion.Globals.CurrentDatabase.Database.rawQuery("PRAGMA synchronous=OFF", null);
			cur.close();

			updateTasks(true);
		}
		finally
		{
			Cursor cur = ru.drarilix.multiversion.Globals.CurrentDatabase.Database.rawQuery("PRAGMA journal_mode=DELETE", null);
			if (cur != null)
				cur.close();

			cur = ru.drarilix.multiversion.Globals.CurrentDatabase.Database.rawQuery("PRAGMA synchronous=FULL", null);
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * After the request is accepted, each non-empty header line
	 * "printerFlag<tab>docId<tab>encoding" is followed by body lines, ending with an empty line,
	 * that are written to a file in the reports folder. For example, the header "1\t42" produces
	 * the name reportId_1_42.htm, passed through checkFileName, written in Windows-1251.
	 */
	public void loadReport(String reportId, String descr, String filter) throws MessageException, IOException
	{
		if (comm == null)
			return;

		String line;
		
		if (Activity != null)
			Activity.AppendText("Загрузка отчёта " + descr + "\n");
		
		sendRequestCheckAnswer("Report\r\n" + reportId + "\r\n" + filter + "\r\n", false);
		
		if (Activity != null)
			Activity.AppendText("Сервер подготавливает отчёт\n");
		
		while (comm.DataPresent())
		{
			line = comm.ReceiveString();
			if (line.length() == 0)
				break;
			
			if (Activity != null)
				Activity.AppendText("Загрузка отчёта...");
			
			String[] datacols = line.split("\t");
			// split drops trailing empty strings, so a header made only of tabs gives zero fields
			// and ends the download with this error.
			if (datacols.length < 1)
				throw new MessageException("Неверное число параметров отчёта");
			
			String printerFlag = datacols[0].trim();
			String docId = (datacols.length > 1) ? datacols[1].trim() : "";
			String encoding = (datacols.length > 2) ? datacols[2].trim() : "Windows-1251";
			String fileName = Globals.checkFileName(reportId + "_" + printerFlag + "_" + docId + ".htm");
			
			File reportFile = new File(ru.drarilix.multiversion.Globals.CurrentDatabase.getReportsDir() + "/" + fileName);
			reportFile.delete();
			
			OutputStreamWriter fileWriter = new OutputStreamWriter(new FileOutputStream(reportFile), encoding);
			try
			{
				while (comm.DataPresent())
				{
					line = comm.ReceiveString();
					if (line.length() == 0)
						break;
					
					// Body lines are written exactly as received, with no separator added between
					// them.
					fileWriter.write(line);
				}
			}
			finally
			{
				fileWriter.close();
			}
			if (Activity != null)
				Activity.AppendText("ОК\n");
		}
	}
	
	/**
	 * Converts Calendar's numbering (Sunday=1 … Saturday=7) into Monday=1 … Sunday=7, the value
	 * compared with Routes.WeekDay; for example, Calendar.SUNDAY maps to 7. The 0 default is
	 * returned only if no case matches.
	 */
	private int getCurrentWeekDay()
	{
		int currentDay = 0;
		
		switch(Calendar.getInstance().get(Calendar.DAY_OF_WEEK))
		{
			case Calendar.SUNDAY: currentDay = 7; break;
			case Calendar.MONDAY : currentDay = 1; break;
			case Calendar.TUESDAY: currentDay = 2; break;
			case Calendar.WEDNESDAY: currentDay = 3; break;
			case Calendar.THURSDAY: currentDay = 4; break;
			case Calendar.FRIDAY: currentDay = 5; break;
			case Calendar.SATURDAY: currentDay = 6; break;
		}
		
		return currentDay;
	}
	
	/**
	 * Joins today's route clients into a report filter, with "\t \r\n" between trimmed IDs;
	 * clients "A" and "B" give "A\t \r\nB". If no client is routed today, no request is sent.
	 */
	private void loadRouteReport(String reportId, String descr) throws MessageException, IOException
	{
		Cursor cur = ru.drarilix.multiversion.Globals.CurrentDatabase.Database.rawQuery("SELECT Client FROM Routes WHERE WeekDay = " + Integer.toString(getCurrentWeekDay()), null);
		
		String filter = "";
		while(cur.moveToNext())
		{
			String clientId = cur.getString(0);
			if (filter.length() > 0)
				filter += "\t \r\n";
			filter += clientId.trim();
		}
		
		if (filter.length() > 0)
			loadReport(reportId, descr.trim(), filter);

		cur.close();
	}

	
	/**
	 * Loads, one after another, every report whose LOADR column equals 1, each filtered by today's
	 * route; the nested downloads run while this cursor is still open.
	 */
	public void loadRouteReports() throws MessageException, IOException
	{
		Cursor cur = ru.drarilix.multiversion.Globals.CurrentDatabase.Database.rawQuery("SELECT ID,DESCR,LOADR FROM Reports;", null);
		while(cur.moveToNext())
			if(cur.getShort(2) == 1)
				loadRouteReport(cur.getString(0), cur.getString(1));
		
		cur.close();
	}
}
