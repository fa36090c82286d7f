/*
 * Runs the client side of data exchange with the server over the inherited comm channel. Import
 * and update methods fill local tables through the inherited importTable and updateTable, and send
 * methods upload documents, photos, client coordinates and message statuses. Most calls report
 * progress through the optional Activity, write into Globals.CurrentDatabase, and read server
 * replies line by line until an empty line ends the block. Foreground sendDocs and
 * sendDocsBackground share the static sendDocsInProgress flag, so only one document upload runs at
 * a time, and they use docSync to avoid sending the document currently opened for editing.
 */
package ru.rendafen.communication;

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
import java.util.concurrent.atomic.AtomicBoolean;

import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.communication.IDataExchangeActivity;
import ru.drarilix.multiversion.communication.InvalidCredentialsException;
import ru.drarilix.multiversion.documents.DrariLixContext;
import ru.rendafen.documents.DocInfo;
import ru.rendafen.documents.DrariLixDocument;

/**
 * Обмен данными с сервером
 */

public class DataExchange extends ru.drarilix.multiversion.communication.DataExchange {
	/**
	 * Builds the shared DrariLixContext from Globals.context and the current database, so
	 * Globals.CurrentDatabase must already be set when an exchange object is created.
	 */
	public DataExchange(IDataExchangeActivity activity) {
		super(new DrariLixContext(Globals.context, Globals.CurrentDatabase, Globals.CurrentDatabase.Database), activity);
	}

	/**
	 * Loads the Goods table by passing a status text, the table name and its column list to
	 * importTable; the method has no failure path of its own and returns true whenever importTable
	 * does not throw.
	 */
	public boolean importGoods() throws IOException {		
		importTable(
			"Загрузка товаров...",
			"Goods",
			"ID,Sort,DESCR,Parent,FullName,Fract,Rest,PriceEditable,VATValue,Picture,Color,Country,GTD,Form,Extra,LongDescr,CountryCode",
			null);
		return true;
	}
	
	/**
	 * Stock is reset and goods are updated inside one transaction, so if updateTable throws,
	 * endTransaction runs without setTransactionSuccessful and the zeroing of Rest is rolled back
	 * together with any partial update.
	 */
	public boolean updateGoods() throws IOException {		
		Globals.CurrentDatabase.Database.beginTransaction();		
		try {
			Globals.CurrentDatabase.Database.execSQL("UPDATE Goods SET Rest=0");
			updateTable(
				"Обновление товаров...",
				"Goods",
				"ID,Sort,DESCR,Parent,FullName,Fract,Rest,PriceEditable,VATValue,Picture,Color,Country,GTD,Form,Extra,LongDescr,CountryCode",
				false,
				null);			
			Globals.CurrentDatabase.Database.setTransactionSuccessful();
		} finally {
			Globals.CurrentDatabase.Database.endTransaction();		
		}
		return true;
	}
	
	/**
	 * Reads one tab-separated service line before the Reports table. Field 0 is a dot-separated
	 * day.month.year, field 1 the default price type, fields 2 and 3 the GPS scan and send
	 * periods, and field 4 equal to "1" disables printed document numbers.
	 */
	public boolean importServiceData() throws IOException {
		if (comm == null)
			return false;
		String ReportDate = comm.ReceiveString();
		
		// The limit of 8 keeps any tabs after the eighth field inside the last element instead of
		// splitting them further.
		String[] Fields = ReportDate.split("\t", 8);
		int Day = 1, Month = 1, Year = 2000, GPSScan = 0, GPSSend = 0;
		boolean DisablePrintNumbers = false; 
		// Parsing stops at the first bad field and keeps the values read so far. For example, with
		// fields 2..4 as "30", "60", "1", GPSScan becomes 30, GPSSend 60 and DisablePrintNumbers
		// true; if field 2 is not a number, both periods stay 0 and printing stays enabled.
		try {
			String[] FileDate = Fields[0].split("\\.");
			Day = Integer.parseInt(FileDate[0]);
			Month = Integer.parseInt(FileDate[1]);
			Year = Integer.parseInt(FileDate[2]);
			GPSScan = Integer.parseInt(Fields[2]);
			GPSSend = Integer.parseInt(Fields[3]);
			DisablePrintNumbers = Fields[4].equals("1");
		} catch (Exception e) {
			Log.logError(e);
		}
		
		// The Date constructor counts years from 1900 and months from zero, hence the two offsets;
		// on a parse failure the defaults give the first day of the first month of 2000.
		Globals.CurrentDatabase.setLastLoadDate(new Date(Year - 1900, Month - 1, Day));
		Globals.CurrentDatabase.setDefaultPriceType(Fields[1]);
		Globals.CurrentDatabase.setDisablePrintDocNumbers(DisablePrintNumbers);
		Globals.CurrentDatabase.setGPSScanPeriod(GPSScan);
		Globals.CurrentDatabase.setGPSSendPeriod(GPSSend);		
		importTable("Загрузка служ. данных...", "Reports", "ID,DESCR,LOADR,PERIODR,UseClient,UseContract,UseGood", null);
		return true;
	}
	
	public boolean ImportGoodGroups() throws IOException {
		importTable("Загрузка групп товаров...", "GoodGroups", "ID,Sort,DESCR,PARENT", null);
		return true;
	}

	public boolean importStorages() throws IOException {
		importTable("Загрузка складов...", "Storages", "ID,Sort,DESCR", null);
		return true;
	}
	
	public boolean updateGoodGroups() throws IOException {
		updateTable("Обновление групп товаров...", "GoodGroups", "ID,Sort,DESCR,PARENT", true, null);
		return true;
	}
	
	public boolean ImportUnits() throws IOException {		
		importTable("Загрузка единиц...", "Units", "ID,Good,DESCR,Type,Coef,BarCode,Weight,Code", null);
		return true;
	}

	public boolean updateUnits() throws IOException {
		updateTable("Обновление единиц...", "Units", "ID,Good,DESCR,Type,Coef,BarCode,Weight,Code", true, null);
		return true;
	}
	
	public boolean ImportClients() throws IOException {
		importTable("Загрузка клиентов...", "Clients",
				"ID,Sort,DESCR,PARENT,Address,Debt,PriceType,Comment,OfficialName,Gruzopoluch,PaymentReq,OfficialAddress,INN,KPP,Color,Label,Discount,Firm,PriceTypeNotEditable,DiscountNotEditable,Phone,OKPO,Form,Latitude,Longitude,IsGroup,Extra,LongDescr",
				null);
		return true;
	}
	
	public boolean ImportClientSegments() throws IOException {
		importTable("Загрузка сегментов клиентов...", "ClientSegments", "ID,Sort,DESCR,PARENT", null);
		return true;
	}
	
	public boolean ImportClientSegmentAssign() throws IOException {
		importTable("Загрузка назначений сегментов клиентов...", "ClientSegmentAssign", "Client,Segment", null);
		return true;
	}
	
	public boolean ImportContracts() throws IOException {		
		importTable("Загрузка договоров...", "Contracts", "ID,Client,Firm,DESCR,PriceType,Debt,Discount", null);
		return true;
	}
	
	public boolean ImportAgents() throws IOException {		
		importTable("Загрузка агентов...", "Agents", "ID,DESCR", null);
		return true;
	}
	
	public boolean ImportDiscounts() throws IOException {		
		importTable("Загрузка скидок...", "Discounts", "ID,Discount,DESCR", null);
		return true;
	}
	
	public boolean updateDiscounts() throws IOException {
		updateTable("Обновление скидок...", "Discounts", "ID,Discount,DESCR", true, null);
		return true;
	}
	
	public boolean ImportPriceTypes() throws IOException {
		importTable("Загрузка типов цен...", "PriceTypes", "ID,DESCR", null);
		return true;
	}
	
	public boolean updatePriceTypes() throws IOException {
		updateTable("Обновление типов цен...", "PriceTypes", "ID,DESCR", true, null);
		return true;
	}
	
	public boolean ImportPrices() throws IOException {
		importTable("Загрузка цен...", "Prices", "Good,PriceType,Price", null);
		return true;
	}
	
	public boolean updatePrices() throws IOException {
		updateTable("Обновление цен...", "Prices", "Good,PriceType,Price", true, null);
		return true;
	}
	
	public boolean ImportFirms() throws IOException {
		importTable("Загрузка фирм...", "Firms", "ID,DESCR,Sort,UseVAT,OfficialName,PaymentReq,OfficialAddress,INN,KPP,RegistrationCert,Rukovod,Predprin,Bookkeeper,OKPO,GruzOfficialName,GruzPaymentReq,GruzOfficialAddress,GruzINN,GruzKPP,GruzOKPO", null);
		return true;
	}
	
	public boolean ImportRoutes() throws IOException {
		importTable("Загрузка маршрутов...", "Routes", "Client,WeekDay,Sequence", null);
		return true;
	}
	
	public boolean ImportProperties() throws IOException {
		importTable("Загрузка свойств...", "Properties", "PropertyID,TableID,ObjectID,Value", null);
		return true;
	}
	
	public boolean ImportSalesHelp() throws IOException {
		importTable("Загрузка подсказок продаж...", "SalesHelp", "Client,Good,SalesPlan,SalesHistory", null);
		return true;
	}
	
	/**
	 * Anket forms are not stored: the method reads and drops lines until an empty line or the end
	 * of data, so the stream stays aligned for whatever is read next.
	 */
	public boolean ImportAnketForms() throws IOException {
		if (comm == null)
			return false;
		if (Activity != null)
			Activity.AppendText("Загрузка форм анкет...");
		while (comm.DataPresent()) {
			if (comm.ReceiveString().length() == 0)
				break;
	
		}
		
		if (Activity != null)
			Activity.AppendText("ОК\n");
		return true;
	}
	
	public boolean ImportMessages() throws IOException {
		importTable("Загрузка сообщений...", "Messages", "ID,DateTime,Author,TableID,ObjectID,Theme,Body,ActualDate,Status,ToDo", null);
		return true;
	}
	
	public boolean ImportSettings() throws IOException {
		importTable("Загрузка настроек...", "Settings", "ID,Value", null);
		return true;
	}
	
	public boolean ImportForms() throws IOException {
		importTable("Загрузка форм...", "Forms", "ID,Body", null);
		return true;
	}
	
	public boolean ImportPrnForms() throws IOException {
		importTable("Загрузка печатных форм...", "PrnForms", "DESCR,ObjectId,Body", null);
		return true;
	}
	
	public boolean ImportRequisites() throws IOException {
		importTable("Загрузка реквизитов...", "Requisites", "ID,DESCR,TableID,FieldID,DataType", null);
		return true;
	}
	
	public boolean ImportReqValues() throws IOException {
		importTable("Загрузка знач. реквизитов...", "ReqValues", "ID,Requisite,Link,DESCR", null);
		return true;
	}
	
	public boolean ImportTasks() throws IOException {
		importTable("Загрузка заданий...", "Tasks", "ID,Type,Extra,Date,Client,DESCR,Color,EndDate", null);
		return true;
	}
	
	public boolean ImportDocReasons() throws IOException {
		importTable("Загрузка оснований документов...", "DocReasons", "ID,TableID,DESCR,Firm,Client,Contract,Info,Sum,Extra,Sort", null);
		return true;
	}
	
	public boolean ImportDocColumns() throws IOException {
		importTable("Загрузка колонок документов...", "DocColumns", "Document,Cell,Title,Value,Color", null);
		return true;
	}
	
	public boolean updateTasks(boolean IgnoreReportSend) throws IOException {
		updateTable("Обновление заданий...", "Tasks", "ID,Type,Extra,Date,Client,DESCR,Color,EndDate", true, null);
		return true;
	}
	
	/**
	 * Static, so it is shared by every DataExchange instance; a foreground send and a background
	 * send on different objects still exclude each other.
	 */
	public static final AtomicBoolean sendDocsInProgress = new AtomicBoolean(false);

	/**
	 * Uploads documents one at a time and processes the server's per-document replies. In
	 * background mode it skips the document open in the editor and documents without
	 * backgroundSend. Serialization or onDocumentSent failures do not stop the loop; they are
	 * collected and reported at the end as one MessageException.
	 */
	private void sendDocs(DrariLixDocument[] docs, boolean background) throws IOException, MessageException {
		if (comm == null)
			return;
		if (docs.length == 0)
			return;
		
		boolean errors = false;
		boolean messageAppended = false;
		// compareAndSet takes the flag only when no other upload holds it; otherwise the loop
		// polls once a second, shows the waiting text once, and gives up without sending if stop
		// is set.
		while (!sendDocsInProgress.compareAndSet(false, true)) {
			if (stop)
				return;
			
			if (!messageAppended) {
				messageAppended = true;
				if (Activity != null)
					Activity.AppendText("Ожидание завершения фоновой отправки документов...");
			}
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		
		// Every path after the flag is taken goes through the finally below, so the flag is
		// released even when a send or receive throws.
		try {
			boolean messageSent = false;
			for (DrariLixDocument doc : docs) {
				if (Globals.CurrentDatabase != null) {
					// Checking openedDoc and publishing backgroundSendDoc under one docSync lock
					// lets the editor see which document is being sent and keeps the two fields
					// consistent with each other.
					synchronized (Globals.CurrentDatabase.docSync) {
						if (background) {
							if (doc.equals(Globals.CurrentDatabase.openedDoc))
								continue;
							Globals.CurrentDatabase.backgroundSendDoc = doc;
						}
					}
				}
				
				try {
					// Load refreshes the header from the database, so documents already sent,
					// deleted (null Date) or no longer flagged for background sending since they
					// were queued are skipped here.
					doc.Load();
					if (doc.Date == null)
						continue;
					
					if (doc.Sent)
						continue;
						
					if (background) {
						if (!doc.backgroundSend)
							continue;
					}
					
					StringBuilder SendMessage = new StringBuilder();
					// The message is the document type's export prefix, a CRLF, then the
					// serialized document body.
					DocInfo info = DocInfo.fromClass(doc.getClass()); 
					SendMessage.append(info.exportPrefix);
					SendMessage.append("\r\n");
					String value;
					try {
						value = doc.Serialize();
						SendMessage.append(value);
					} catch (MessageException e) {
						if (Activity != null)
							Activity.AppendText("Пропущен документ " + Integer.toString(doc.Number) + ":\n" + e.getMessage());
						errors = true;
						continue;
					}
					
					// The section header is shown only before the first document that actually
					// goes out, so a run where everything is skipped prints nothing.
					if (!messageSent) {
						messageSent = true;
						if (Activity != null)
							Activity.AppendText("Выгрузка документов\n");
					}
					
					sendRequestCheckAnswer(SendMessage.toString(), background);
					String AnswerString;
					// The server answers with lines whose first tab field is a local document
					// number, ended by an empty line. Each line reloads that document into the
					// same object before onDocumentSent receives the whole line, with 0x0B
					// characters turned into newlines.
					while ((AnswerString = comm.ReceiveString()).length() != 0) {
						doc.Load(Integer.parseInt(AnswerString.split("\t")[0]));
						if (Activity != null)
							Activity.AppendText(info.Descr + " №" + Integer.toString(doc.Number) + "...");
						try {
							doc.onDocumentSent(AnswerString.replace((char)0x0B, '\n'));
							if (Activity != null)
								Activity.AppendText("ОК\n");
						} catch (MessageException e) {
							errors = true;
							if (Activity != null)
								Activity.AppendText(e.getMessage() + "\n");
						}										
					};						
				} finally {
					// Clears backgroundSendDoc after each document, including when the document
					// was skipped or its send threw.
					synchronized (Globals.CurrentDatabase.docSync) {
						if (background)
							Globals.CurrentDatabase.backgroundSendDoc = null;
					}
				}
			}
			
			// The message text depends on the batch size: one document gives the single-document
			// text, more give the partial-upload text.
			if (errors) {
				if (docs.length == 1)
					throw new MessageException("Документ не выгружен");
				else 
					throw new MessageException("Не все документы выгружены");
			}
		} finally {
			sendDocsInProgress.set(false);
		}
	}

	/**
	 * A number of -1 queues every unsent document with a positive ID from every registered type;
	 * any other number queues just that document of DocumentClass. In both cases the
	 * background-flagged unsent documents with an empty SentMessage are then appended, and all of
	 * them go out in one foreground send.
	 */
	public void sendDocs(int number, Class<DrariLixDocument> DocumentClass) throws IOException, MessageException {
		ArrayList<DrariLixDocument> docsToSend = new ArrayList<DrariLixDocument>();		
		DocInfo[] allDocs = DocInfo.getAll();
		
		if (number == -1) {
			for (DocInfo info : allDocs) {				
				String query = "SELECT ID FROM " + info.HeaderTable.Name + " WHERE Sent=0 AND ID>0";
				Cursor cur = Globals.CurrentDatabase.Database.rawQuery(query, null);
				while (cur.moveToNext()) {
					try {
						// A document that cannot be created is logged and only that row is
						// skipped; the rest of the table is still read.
						DrariLixDocument doc = info.getDocument();
						doc.Number = cur.getInt(0);
						docsToSend.add(doc);
					} catch (Exception e) {
						Log.logError(e);
					}
				}					
				cur.close();
			}
		} else {
			DocInfo info = DocInfo.fromClass(DocumentClass);
			try {
				DrariLixDocument doc = info.getDocument();
				doc.Number = number;
				docsToSend.add(doc);
			} catch (Exception e) {
				Log.logError(e);
			}
		}
					
		for (DocInfo info : allDocs) {
		String query = "SELECT ID FROM " + info.HeaderTable.Name + " WHERE Sent=0 AND ID>0 AND BackgroundSend=1 AND SentMessage=''";
		Cursor cur = Globals.CurrentDatabase.Database.rawQuery(query, null);
		while (cur.moveToNext()) {
			// each row needs its own document instance
			DrariLixDocument doc;
			try {
				// Here a creation failure ends reading that table, but the other types are still
				// queried.
				doc = info.getDocument();
			} catch (Exception e) {
				break;
			}
			doc.Number = cur.getInt(0);
			docsToSend.add(doc);
		}					
		cur.close();
		}
		
		sendDocs(docsToSend.toArray(new DrariLixDocument[docsToSend.size()]), false);
	}
	
	/**
	 * Collects background-flagged documents with an empty SentMessage and connects only if there
	 * are any. Every exception is swallowed so the background caller never sees a failure, and
	 * disconnect runs in the finally whether or not a connection was opened.
	 */
	@Override
	public void sendDocsBackground() {
		try {
			ArrayList<DrariLixDocument> docsToSend = new ArrayList<DrariLixDocument>();		
			for (DocInfo info : DocInfo.getAll()) {
				String query = "SELECT ID FROM " + info.HeaderTable.Name + " WHERE Sent=0 AND ID>0 AND BackgroundSend=1 AND SentMessage=''";
				Cursor cur = Globals.CurrentDatabase.Database.rawQuery(query, null);
				while (cur.moveToNext()) {
					// each row needs its own document instance
					DrariLixDocument doc;
					try {
						doc = info.getDocument();
					} catch (Exception e) {
						break;
					}
					doc.Number = cur.getInt(0);
					docsToSend.add(doc);
				}					
				cur.close();
			}				
			
			if (docsToSend.size() > 0) {
				startConnect(5 * 60 * 1000);
				sendDocs(docsToSend.toArray(new DrariLixDocument[docsToSend.size()]), true);
			}
		} catch (Exception e) {
		} finally {
			disconnect();
		}
	}
	
	/**
	 * Sends the GPSClient header followed by the caller's locations. The ClientsGPS rows are
	 * deleted only when the reply is exactly "OK"; an InvalidCredentialsException is swallowed and
	 * leaves them in place for a later attempt.
	 */
	public void sendClientLocations(String locations) throws MessageException {
		if (Activity != null)
			Activity.AppendText("Выгрузка координат клиентов\n");
		try {
		if (sendRequestGetAnswer("GPSClient\r\n" + locations).equals("OK"))
			Globals.CurrentDatabase.Database.execSQL("DELETE FROM ClientsGPS");
		} catch (InvalidCredentialsException e) {
		}
	}
	
	/**
	 * Each message contributes a line of ID, a tab and the numeric status, ended by CRLF; when the
	 * Messages table is empty nothing is sent and no progress text appears.
	 */
	public void sendMessageStatuses() throws MessageException {
	    StringBuilder Message = new StringBuilder("MSGStatus\r\n");
	    Cursor cur = Globals.CurrentDatabase.Database.rawQuery("SELECT ID,Status FROM Messages", null);
	    boolean empty = true;
	    while (cur.moveToNext()) {
	        empty = false;
	        Message.append(cur.getString(0));
	        Message.append("\t");
	        Message.append(cur.getInt(1));
	        Message.append("\r\n");
	    }
	    cur.close();
	    if (!empty) {
			if (Activity != null)
				Activity.AppendText("Выгрузка статусов сообщений...");
	        sendRequestCheckAnswer(Message.toString(), true);
			if (Activity != null)
	            Activity.AppendText("ОК\n");
	    }
	}
	
	/**
	 * The request is sent first so that ImportMessages reads the server's reply to it as the
	 * Messages table.
	 */
	public void loadMessages() throws MessageException, IOException {
		sendRequestCheckAnswer("Messages\r\n", false);
		ImportMessages();
	}
	
	/**
	 * Uploads every non-empty file in reportsDir. Each file goes as a header of agent code,
	 * objectCode, file name and byte length separated by tabs and ended by CRLF, then its content
	 * in 16 KiB chunks, then an "OK" check. Any other reply throws with the server text and stops
	 * the remaining files; a file is deleted only after its own "OK".
	 */
	public void sendPhotos(String objectCode, String reportsDir, boolean deleteAfterSend) throws IOException, MessageException {
		if (comm == null)
			return;
		
		byte[] Buffer = new byte[16*1024];
		File Dir = new File(reportsDir);
		if (!Dir.exists()) {
			Log.trace("Каталог фотографий " + reportsDir + " не существует");
			Log.logError("Каталог фотографий " + reportsDir + " не существует");
			return;
		}
		String[] files = Dir.list();
		if (files.length == 0) {			
			if (Activity != null)
				Activity.AppendText("Фотографии не найдены\n");
			return;
		}
		
		for (String fileName : files) {
			File file = new File(Dir.getPath() + "/" + fileName);
			if (file.length() == 0)
				continue;
			
			if (Activity != null)
				Activity.AppendText("Выгрузка файла " + file.getName() + "...");
			String Header = String.format("%s\t%s\t%s\t%d\r\n", Globals.CurrentDatabase.getAgentCode(), objectCode, file.getName(), file.length());
			comm.SendString(Header);
			comm.SendFinish();
			FileInputStream Stream = new FileInputStream(file.getPath());
			try {
				int n;
				while ((n = Stream.read(Buffer)) > 0) {
					comm.SendData(Buffer, n);
				}
				comm.Flush();
			} finally {
				Stream.close();
			}
			String Answer = comm.ReceiveString();
			if (!Answer.equals("OK"))
				throw new MessageException(Answer);
			
			if (deleteAfterSend)
				file.delete();
			
			if (Activity != null)
				Activity.AppendText("ОК\n");
		}
	}
	
	public void sendPhotoReports(String dbDir) throws IOException, MessageException {
		if (comm == null)
			return;
		
		byte[] Buffer = new byte[16*1024];
		String reportsDir = dbDir + "/" + "Отчеты о выполнении";
		(new File(reportsDir)).mkdirs();
		
		// Only photos listed in TaskReportPhotos as not yet sent and still present in the reports
		// folder are collected; rows whose file is missing stay unsent.
		ArrayList<File> photos = new ArrayList<File>();
		Cursor cur = Globals.CurrentDatabase.Database.rawQuery("SELECT Photo FROM TaskReportPhotos WHERE Sent<>1", null);
		while (cur.moveToNext()) {
			String photoFileName = reportsDir + "/" + cur.getString(0);
			File file = new File(photoFileName);
			if (file.exists())
				photos.add(file);
		}
		cur.close();
		
		if (photos.size() == 0) {
			if (Activity != null)
				Activity.AppendText("Новых фотографий нет\n");
			return;
		}
		
		// One compiled statement is reused for every photo and closed in the finally, even when an
		// upload throws.
		SQLiteStatement stmt = Globals.CurrentDatabase.Database.compileStatement("UPDATE TaskReportPhotos SET Sent=1 WHERE Photo=?1");
		try {
			for (File file: photos) {
				if (file.length() == 0)
					continue;
				
				if (Activity != null)
					Activity.AppendText("Выгрузка файла " + file.getName() + "...");
				// Same header layout as sendPhotos, with the literal "Client" in the object-code
				// field.
				String Header = String.format("%s\t%s\t%s\t%d\r\n", Globals.CurrentDatabase.getAgentCode(), "Client", file.getName(), file.length());
				comm.SendString(Header);
				comm.SendFinish();
				FileInputStream Stream = new FileInputStream(file.getPath());
				try {
					int n;
					while ((n = Stream.read(Buffer)) > 0) {
						comm.SendData(Buffer, n);
					}
					comm.Flush();
				} finally {
					Stream.close();
				}
				String Answer = comm.ReceiveString();
				if (!Answer.equals("OK"))
					throw new MessageException(Answer);
				
				// A photo is marked sent only after the server's "OK", so if a later file fails,
				// the photos already accepted stay marked and the rest are retried next time.
				stmt.bindString(1, file.getName());
				stmt.execute();
					
				if (Activity != null)
					Activity.AppendText("ОК\n");
			}
		} finally {
			stmt.close();
		}
	}
	
	/**
	 * Replaces stock levels with the server's FastRests answer: all Rest values are zeroed, then
	 * each reply line "ID<tab>rest" updates one good. Goods missing from the reply end at 0.
	 * Everything runs in one transaction with synchronous writes off for speed.
	 */
	public void loadFastRests() throws MessageException, IOException {
		if (comm == null)
			return;
		
		if (Activity != null)
			Activity.AppendText("Обновление остатков...");
		
		Cursor cur;		
		SQLiteStatement stmt = Globals.CurrentDatabase.Database.compileStatement("UPDATE Goods SET Rest=?2 WHERE ID=?1");
		try {		
			sendRequestCheckAnswer("FastRests", true);
			cur = Globals.CurrentDatabase.Database.rawQuery("PRAGMA synchronous=OFF", null);
			cur.close();
			Globals.CurrentDatabase.Database.beginTransaction();
			Globals.CurrentDatabase.Database.execSQL("UPDATE Goods SET Rest=0");
			String AnswerString;
			while ((AnswerString = comm.ReceiveString()).length() > 0) {						
				String[] values = AnswerString.split("\t");
				// Parameter 1 binds the good ID in the WHERE clause and parameter 2 the new Rest
				// value, matching the ?1 and ?2 placeholders.
				stmt.bindString(1, values[0]);
				stmt.bindString(2, values[1]);
				stmt.execute();
			}
			Globals.CurrentDatabase.Database.setTransactionSuccessful();
			if (Activity != null)
				Activity.AppendText("ОК\n");
		} finally {
			// If sendRequestCheckAnswer throws, no transaction has begun yet, so endTransaction
			// can fail here; catching and logging it lets the statement close and synchronous go
			// back to FULL anyway.
			try {
				Globals.CurrentDatabase.Database.endTransaction();
			} catch (Exception e) {
				Log.logError(e);				
			}
			stmt.close();
			// возвращаем назад
			cur = Globals.CurrentDatabase.Database.rawQuery("PRAGMA synchronous=FULL", null);
			if (cur != null)
				cur.close();
		}		
	}
	
	/**
	 * Speeds up updateTasks by switching the journal to memory and turning synchronous writes off,
	 * then restores the DELETE journal mode and FULL synchronous in the finally even if the
	 * request or the update throws.
	 */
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
			// возвращаем назад
			Cursor cur = Globals.CurrentDatabase.Database.rawQuery("PRAGMA journal_mode=DELETE", null);
			if (cur != null)
				cur.close();
			cur = Globals.CurrentDatabase.Database.rawQuery("PRAGMA synchronous=FULL", null);
			if (cur != null)
				cur.close();			
		}		
	}
	
	/**
	 * Downloads one or more HTML report files. After the request, each report starts with a header
	 * line of date, good and charset separated by tabs, followed by body lines up to an empty
	 * line; an empty header line ends the whole transfer.
	 */
	public void loadReport(String ID, String reportName, String param) throws MessageException, IOException {
		if (comm == null)
			return;
		
		if (Activity != null)
			Activity.AppendText("Загрузка отчёта " + reportName + "\n");
					
		sendRequestCheckAnswer("Report\r\n" + ID + "\r\n" + param + "\r\n", false);
		if (Activity != null)
			Activity.AppendText("Сервер подготавливает отчёт\n");
		
		String rowString;
		while (comm.DataPresent()) {
			rowString = comm.ReceiveString();
			if (rowString.length() == 0)
				  break;
			if (Activity != null)
				Activity.AppendText("Загрузка отчёта...");					
			String[] values = rowString.split("\t");
			// A header made only of tabs splits into an empty array, which is the case this check
			// rejects.
			if (values.length < 1)
				throw new MessageException("Неверное число параметров отчёта");
			String sDate = values[0].trim();
			// Missing fields fall back to defaults: a header "d" gives the file ID_d_.htm written
			// in Windows-1251, and "d<tab>g" gives ID_d_g.htm.
			String sGood = values.length > 1 ? values[1].trim() : "";
			String sCharset = values.length > 2 ? values[2].trim() : "Windows-1251";
			String fileName = Globals.checkFileName(ID + "_" + sDate + "_" + sGood + ".htm");
			
			File fileReport = new File(Globals.CurrentDatabase.getReportsDir() + "/" + fileName);
			// The old file is deleted first so a new report fully replaces any earlier one with
			// the same name.
			fileReport.delete();
			OutputStreamWriter streamWriter = new OutputStreamWriter(new FileOutputStream(fileReport), sCharset);
			try {
				while (comm.DataPresent()) {
					rowString = comm.ReceiveString();
					if (rowString.length() == 0)
						break;
	                // Body lines are written exactly as received, with no separator added between
	                // them.
	                streamWriter.write(rowString);                        
				}
			} finally {
				streamWriter.close();
			}
			if (Activity != null)
				Activity.AppendText("ОК\n");
		}
	}

	/**
	 * Sends the current coordinates, the client list and the agent code, and returns the reply
	 * lines joined with a newline after each; with no connection or no reply lines the result is
	 * an empty string.
	 */
	public String loadRoute(double latitude, double longitude, String clientsString, String agentCodeString) throws MessageException, IOException {
		if (comm == null)
			return "";
		
		if (Activity != null)
			Activity.AppendText("Загрузка маршрута\n");
		
		sendRequestCheckAnswer("Route\r\n" + Double.toString(latitude) + "\t" + Double.toString(longitude) + "\r\n" + clientsString + "\t" + agentCodeString + "\r\n", false);
		
		StringBuilder result = new StringBuilder();		
		String rowString;
		while (comm.DataPresent()) {
			rowString = comm.ReceiveString();
	        if(rowString.length() == 0)
	          break;
			result.append(rowString);
			result.append('\n');
		}
		return result.toString();
	}
	
	/**
	 * Calendar numbers Sunday as the first day, so the days are remapped to a Monday-based 1..7,
	 * which is the numbering compared against Routes.WeekDay.
	 */
	private int getCurrentWeekDay() {
		switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
			case Calendar.MONDAY: return 1;
			case Calendar.TUESDAY: return 2;
			case Calendar.WEDNESDAY: return 3;
			case Calendar.THURSDAY: return 4;
			case Calendar.FRIDAY: return 5;
			case Calendar.SATURDAY: return 6;
			case Calendar.SUNDAY: return 7;
		}
		return 0;
	}
	
	/**
	 * Builds the report parameter from today's route clients, joined by a tab, a space and CRLF;
	 * clients "A" and "B" give "A<tab> <CRLF>B". A day with no route clients requests no report.
	 */
	private void loadRouteReport(String ID, String Name) throws MessageException, IOException {
		Cursor cur = Globals.CurrentDatabase.Database.rawQuery("SELECT Client FROM Routes WHERE WeekDay = " + Integer.toString(getCurrentWeekDay()), null);
		String clients = "";
		while (cur.moveToNext()) {
			String client = cur.getString(0);
			if (clients.length() > 0)
				clients += "\t \r\n";
			clients += client.trim();
		}
		cur.close();
		if (clients.length() > 0)
			loadReport(ID, Name.trim(), clients);
	}
	
	/**
	 * Only reports whose LOADR column equals 1 are downloaded, each one using today's route as its
	 * parameter.
	 */
	public void loadRouteReports() throws MessageException, IOException {
		Cursor cur = Globals.CurrentDatabase.Database.rawQuery("SELECT ID,DESCR,LOADR FROM Reports;", null);
		while (cur.moveToNext())
			if (cur.getShort(2) == 1)
				loadRouteReport(cur.getString(0), cur.getString(1));
		cur.close();
	}
}
