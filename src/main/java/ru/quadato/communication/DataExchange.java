/*
 * Extends a base data-exchange class with table-specific imports and updates, uploads of unsent
 * documents, photos, client coordinates and message statuses, and downloads of reports, routes and
 * fast stock or task refreshes, all over the inherited `comm` connection. Most import and update
 * methods only pass a progress label, a table name and a comma-separated column list to the
 * inherited importTable or updateTable. Request methods first call sendRequestCheckAnswer or
 * sendRequestGetAnswer and then read reply lines until an empty string. Every document upload goes
 * through the private sendDocs. That method is serialized across threads by the static
 * sendDocsInProgress flag and coordinates with code that locks the current database's docSync.
 */
package ru.quadato.communication;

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
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.communication.IDataExchangeActivity;
import ru.drarilix.multiversion.communication.InvalidCredentialsException;
import ru.drarilix.multiversion.documents.DrariLixContext;
import ru.quadato.documents.DocInfo;
import ru.quadato.documents.DrariLixDocument;

public class DataExchange extends ru.drarilix.multiversion.communication.DataExchange {
    /**
     * Shared by all instances. sendDocs sets it with compareAndSet before sending and clears it in
     * a finally block, so only one sendDocs run at a time gets past the wait loop.
     */
    public static final AtomicBoolean sendDocsInProgress = new AtomicBoolean(false);

    public DataExchange(IDataExchangeActivity activity) {
        // Reads Globals.CurrentDatabase.Database, so a current database must already be set when
        // an instance is created; otherwise construction throws a NullPointerException.
        super(new DrariLixContext(Globals.context, Globals.CurrentDatabase, Globals.CurrentDatabase.Database), activity);
    }

    public boolean importGoods() throws IOException {
		// The column list matches the one in updateGoods, so a full import and an incremental
		// update fill the same Goods columns.
		importTable("Загрузка товаров...", "Goods", "ID,Sort,DESCR,Parent,FullName,Fract,Rest,PriceEditable,VATValue,Picture,Color,Country,GTD,Form,Extra,LongDescr,CountryCode", null);
		return true;
    }

    public boolean updateGoods() throws IOException {
        Globals.CurrentDatabase.Database.beginTransaction();
    	try {
            // All stock is zeroed first, so goods missing from the update end with Rest 0 instead
            // of a stale value. Because this runs inside the transaction, a failing updateTable
            // rolls the zeroing back as well.
            Globals.CurrentDatabase.Database.execSQL("UPDATE Goods SET Rest=0");
            updateTable("Обновление товаров...", "Goods", "ID,Sort,DESCR,Parent,FullName,Fract,Rest,PriceEditable,VATValue,Picture,Color,Country,GTD,Form,Extra,LongDescr,CountryCode", false, null);
	    	Globals.CurrentDatabase.Database.setTransactionSuccessful();
		} finally {
			Globals.CurrentDatabase.Database.endTransaction();
		}
		return true;
    }

    public boolean importServiceData() throws IOException {
        if (comm == null)
            return false;

        String s = comm.ReceiveString();
        // The limit of 8 caps the split at eight fields, and only the first five are read. They
        // are a day.month.year date, the default price type, the GPS scan period, the GPS send
        // period and a "1" flag that disables printed document numbers.
        String[] values = s.split("\t", 8);

        int day = 1;
        int month = 1;
        int year = 2000;
        int gpsScanPeriod = 0;
        int gpsSendPeriod = 0;
        boolean disablePrintDocNumbers = false;
        // Fields are parsed in order, and the first failure is logged. Values parsed before it are
        // kept, and later ones keep their defaults. For example, if values[2] is not a number, the
        // date is already set but both GPS periods stay 0 and the flag stays false.
        try {
            String[] split = values[0].split("\\.");
            day = Integer.parseInt(split[0]);
            month = Integer.parseInt(split[1]);
            year = Integer.parseInt(split[2]);
            gpsScanPeriod = Integer.parseInt(values[2]);
            gpsSendPeriod = Integer.parseInt(values[3]);
            disablePrintDocNumbers = values[4].equals("1");
        } catch (Exception e) {
            Log.logError(e);
        }

        // The old Date constructor counts years from 1900 and months from zero, hence the two
        // subtractions.
        Globals.CurrentDatabase.setLastLoadDate(new Date(year - 1900, month - 1, day));
        // values[1] is read outside the try block, so a service line with no tab makes this throw
        // ArrayIndexOutOfBoundsException instead of falling back to a default.
        Globals.CurrentDatabase.setDefaultPriceType(values[1]);
        Globals.CurrentDatabase.setDisablePrintDocNumbers(disablePrintDocNumbers);
        Globals.CurrentDatabase.setGPSScanPeriod(gpsScanPeriod);
        Globals.CurrentDatabase.setGPSSendPeriod(gpsSendPeriod);

		// The Reports rows follow the service line on the same connection, so they must be read
		// after it.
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
		importTable("Загрузка клиентов...", "Clients", "ID,Sort,DESCR,PARENT,Address,Debt,PriceType,Comment,OfficialName,Gruzopoluch,PaymentReq,OfficialAddress,INN,KPP,Color,Label,Discount,Firm,PriceTypeNotEditable,DiscountNotEditable,Phone,OKPO,Form,Latitude,Longitude,IsGroup,Extra,LongDescr", null);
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
	 * The form lines are read and thrown away. This only keeps the stream in step so the next
	 * import starts at its own data.
	 */
	public boolean ImportAnketForms() throws IOException {
		if (comm == null)
			return false;

        if (Activity != null)
			Activity.AppendText("Загрузка форм анкет...");
		// The loop stops at an empty line, or earlier if no more data is available.
		while (comm.DataPresent())
		{
			String s = comm.ReceiveString();
			if (s.length() == 0)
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

	public boolean updateTasks(boolean addNew) throws IOException  {
		updateTable("Обновление заданий...", "Tasks", "ID,Type,Extra,Date,Client,DESCR,Color,EndDate", true, null);
		return true;
	}

	private void sendDocs(DrariLixDocument[] docs, boolean background) throws IOException, MessageException {
		if (comm == null) return;
		if (docs.length == 0) return;

        // Ожидание завершения отправки
        boolean waitShown = false;
        // Polls once a second until this call takes the flag. The waiting notice is shown only
        // once. If the inherited stop flag is set meanwhile, the method returns without sending
        // and without touching the flag.
        while (!sendDocsInProgress.compareAndSet(false, true)) {
            if (stop) return;
            if (!waitShown) {
                if (Activity != null)
                    Activity.AppendText("Ожидание завершения фоновой отправки документов...");
                waitShown = true;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {

            }
        }

        boolean sendHeadRequested = false;
        boolean hasErrors = false;

        try {
    		for (DrariLixDocument doc : docs) {
                if (Globals.CurrentDatabase != null) {
                    // A background run skips the document that is currently open in openedDoc. It
                    // records the document it is working on in backgroundSendDoc, under the same
                    // lock that guards openedDoc.
                    synchronized (Globals.CurrentDatabase.docSync) {
    	                if (background) {
                            if (doc.equals(Globals.CurrentDatabase.openedDoc))
                                continue;
                            Globals.CurrentDatabase.backgroundSendDoc = doc;
                        }
                    }
                }

                try {
					// Reloads the document from the database. Documents with no date, documents
					// already sent and, in background mode, documents not marked for background
					// sending are skipped.
					doc.Load();
					if (doc.Date == null)
						continue;
					if (doc.Sent)
						continue;
					if (background && !doc.backgroundSend)
						continue;

                    StringBuilder sb = new StringBuilder();
                    DocInfo docInfo = DocInfo.fromClass(doc.getClass());
                    // The request body is the document type's export prefix on its own line,
                    // followed by the serialized document.
                    sb.append(docInfo.exportPrefix);
                    sb.append("\r\n");
					// If serialization fails the document is skipped and not sent; the failure is
					// reported, counted as an error and the loop goes on.
					try {
						sb.append(doc.Serialize());
					} catch (MessageException e) {
                        if (Activity != null)
							Activity.AppendText("Пропущен документ " + Integer.toString(doc.Number) + ":\n" + e.getMessage());
						hasErrors = true;
						continue;
					}

                    // The heading is printed once, just before the first document that actually
                    // goes out, so a run where everything is skipped prints nothing.
                    if (!sendHeadRequested) {
                        if (Activity != null)
                            Activity.AppendText("Выгрузка документов\n");
                        sendHeadRequested = true;
                    }

                    // The background flag is passed on unchanged; the inherited
                    // sendRequestCheckAnswer decides what it does.
                    sendRequestCheckAnswer(sb.toString(), background);

    				// Анализ ответных сообщений
    				while (true) {
                        String reply = comm.ReceiveString();
                        if (reply.length() == 0)
                            break;
    					String[] split = reply.split("\t");
                        doc.Load(Integer.parseInt(split[0]));
                        if (Activity != null)
    		            	Activity.AppendText(docInfo.Descr + " №" + Integer.toString(doc.Number) + "...");
	                    try {
							doc.onDocumentSent(reply.replace('\13', '\n'));
				            if (Activity != null)
				            	Activity.AppendText("ОК\n");
						} catch (MessageException e) {
				            if (Activity != null)
				            	Activity.AppendText(e.getMessage() + "\n");
                            hasErrors = true;
						}
    				}
				} finally {
                    // Runs even after a continue or an exception, so backgroundSendDoc never stays
                    // pointing at a finished document.
                    synchronized (Globals.CurrentDatabase.docSync) {
    					if (background)
                            Globals.CurrentDatabase.backgroundSendDoc = null;
                    }
				}
    		}
        } finally {
            // Released in finally so a failed send does not leave every later send, foreground or
            // background, waiting forever.
            sendDocsInProgress.set(false);
        }

		// Errors are collected and thrown only after the loop, so the remaining documents are
		// still sent. The message depends on how many documents were passed in, not on how many
		// failed.
		if (hasErrors) {
            if (docs.length == 1)
                throw new MessageException("Документ не выгружен");
			throw new MessageException("Не все документы выгружены");
		}
	}

    /**
     * A docNumber of -1 collects every unsent document of every registered type; any other value
     * sends just that number of docClass. Unsent documents marked for background sending with an
     * empty SentMessage are then appended, so a document can appear in both lists. Everything is
     * sent in foreground mode.
     */
    public void sendDocs(int docNumber, Class<DrariLixDocument> docClass) throws IOException, MessageException {
        List<DrariLixDocument> docs = new ArrayList<>();

        DocInfo[] allDocInfos = DocInfo.getAll();
        String filter = "SELECT ID FROM %s WHERE Sent=0";
        if (docNumber == -1) {
            for (DocInfo info : allDocInfos) {
                String sql = String.format(filter, info.HeaderTable.Name);
                Cursor c = Globals.CurrentDatabase.Database.rawQuery(sql, null);
                while (c.moveToNext()) {
                    try {
                        // A document that cannot be created is logged and its row skipped. In the
                        // background loop below, such rows are skipped without logging.
                        DrariLixDocument doc = info.getDocument();
                        doc.Number = c.getInt(0);
                        docs.add(doc);
                    } catch (Exception e) {
                        Log.logError(e);
                    }
                }
                c.close();
            }
        } else {
            DocInfo docInfo = DocInfo.fromClass(docClass);
            try {
                DrariLixDocument doc = docInfo.getDocument();
                doc.Number = docNumber;
                docs.add(doc);
            } catch (Exception e) {
                Log.logError(e);
            }
        }
        // Фоновые
        for (DocInfo info : allDocInfos) {
            String sql = String.format(filter + " AND BackgroundSend=1 AND SentMessage=''", info.HeaderTable.Name);
            Cursor c = Globals.CurrentDatabase.Database.rawQuery(sql, null);
            while (c.moveToNext()) {
                DrariLixDocument doc;
                try {
                    doc = info.getDocument();
                } catch (Exception e) {
                    continue;
                }
                doc.Number = c.getInt(0);
                docs.add(doc);
            }
            c.close();
        }

        sendDocs(docs.toArray(new DrariLixDocument[docs.size()]), false);
    }

    @Override
	public void sendDocsBackground() {
		try {
			List<DrariLixDocument> docs = new ArrayList<>();

            DocInfo[] allDocInfos = DocInfo.getAll();
	        String filter = "SELECT ID FROM %s WHERE Sent=0 AND BackgroundSend=1 AND SentMessage=''";
	        // Фоновые
	        for (DocInfo info : allDocInfos) {
	            String sql = String.format(filter, info.HeaderTable.Name);
	            Cursor c = Globals.CurrentDatabase.Database.rawQuery(sql, null);
	            while (c.moveToNext()) {
	                DrariLixDocument doc;
	                try {
	                    doc = info.getDocument();
	                } catch (Exception e) {
	                    continue;
	                }
	                doc.Number = c.getInt(0);
	                docs.add(doc);
	            }
	            c.close();
	        }

	        if (docs.size() > 0) {
	        	startConnect(300000);
		        sendDocs(docs.toArray(new DrariLixDocument[docs.size()]), true);
	        }
		} catch (Exception e) {
        } finally {
			disconnect();
		}
	}

	/**
	 * ClientsGPS is cleared only when the server answers exactly "OK". On
	 * InvalidCredentialsException the table is left as it was and nothing is rethrown.
	 */
	public void sendClientLocations(String locations) throws MessageException {
    	if (Activity != null)
    		Activity.AppendText("Выгрузка координат клиентов\n");
    	try {
    		String reply = sendRequestGetAnswer("GPSClient\r\n" + locations);
    		if (reply.equals("OK"))
                Globals.CurrentDatabase.Database.execSQL("DELETE FROM ClientsGPS");
    	} catch (InvalidCredentialsException e) {}
    }

    /**
     * Builds one line per message, ID, a tab, then the status. `first` stays true when Messages is
     * empty, and then no request is sent at all.
     */
    public void sendMessageStatuses() throws MessageException {
        StringBuilder sb = new StringBuilder("MSGStatus\r\n");
        Cursor cursor = Globals.CurrentDatabase.Database.rawQuery("SELECT ID,Status FROM Messages", null);
        boolean first = true;
        while (cursor.moveToNext()) {
            first = false;
            sb.append(cursor.getString(0));
            sb.append("\t");
            sb.append(cursor.getInt(1));
            sb.append("\r\n");
        }
        cursor.close();

        if (!first) {
            if (Activity != null)
                Activity.AppendText("Выгрузка статусов сообщений...");
            sendRequestCheckAnswer(sb.toString(), true);
            if (Activity != null)
                Activity.AppendText("ОК\n");
        }
    }

    /**
     * The request must succeed before ImportMessages reads the Messages rows from the same
     * connection.
     */
    public void loadMessages() throws MessageException, IOException {
        sendRequestCheckAnswer("Messages\r\n", false);
        ImportMessages();
    }

	/**
	 * For each non-empty file in the directory, sends a header line (agent code, mask, file name
	 * and byte length, separated by tabs), then the raw bytes in 16 KiB chunks, then waits for the
	 * reply. A reply other than "OK" throws and stops the remaining files. A file is deleted only
	 * after its own "OK" and only when delete is true.
	 */
	public void sendPhotos(String mask, String directory, boolean delete) throws IOException, MessageException {
		if (comm == null) return;
		
		int n;
		byte[] buf = new byte[16384];
		File f;
		
		File dir = new File(directory);
		if (!dir.exists()) {
			Log.trace("Каталог фотографий " + directory + " не существует");
			Log.logError("Каталог фотографий " + directory + " не существует");
			return;
		}
		String[] files = dir.list();
		// With no entries, a notice is shown and nothing is sent.
		if (files.length == 0) {
			if (Activity != null)
				Activity.AppendText("Фотографии не найдены\n");
			return;
		}
		for (String file : files) {
			f = new File(dir.getPath() + "/" + file);
			if (f.length() == 0)
				continue;
			if (Activity != null)
				Activity.AppendText("Выгрузка файла " + f.getName() + "...");
			String header = String.format("%s\t%s\t%s\t%d\r\n", Globals.CurrentDatabase.getAgentCode(),
                    mask, f.getName(), f.length());
			comm.SendString(header);
			// The header is finished before the file bytes, so the server gets the length ahead of
			// the data.
			comm.SendFinish();
			FileInputStream is = new FileInputStream(f.getPath());
			try {
				while ((n = is.read(buf)) > 0)
					comm.SendData(buf, n);
				comm.Flush();
			} finally {
				is.close();
			}

			String reply = comm.ReceiveString();
			if (!reply.equals("OK"))
				throw new MessageException(reply);
			
			if (delete) f.delete();
			if (Activity != null)
				Activity.AppendText("ОК\n");
		}
	}

	/**
	 * Sends only photos listed in TaskReportPhotos with Sent other than 1 that exist in the report
	 * subdirectory. mkdirs makes sure that directory exists before the lookup. The transfer
	 * protocol matches sendPhotos, with the fixed mask "Client".
	 */
	public void sendPhotoReports(String directory) throws IOException, MessageException {
		if (comm == null) return;

		int n;
		byte[] buf = new byte[16384];
		File f;

		directory += "/Отчеты о выполнении";
		File dir = new File(directory);
		dir.mkdirs();

		ArrayList<File> files = new ArrayList<File>();
		String query = "SELECT Photo FROM TaskReportPhotos WHERE Sent<>1";
		Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(query, null);
		while (cursor.moveToNext()) {
			f = new File(directory + "/" + cursor.getString(0));
			if (f.exists())
				files.add(f);
		}
		cursor.close();
		if (files.size() == 0) {
			if (Activity != null)
				Activity.AppendText("Новых фотографий нет\n");
			return;
		}

		// Compiled once and reused for every file; the finally block below closes it even when an
		// upload fails.
		SQLiteStatement setSent = Globals.CurrentDatabase.Database
                .compileStatement("UPDATE TaskReportPhotos SET Sent=1 WHERE Photo=?1");

		try {
		for (File file : files) {
			f = file;
			if (f.length() == 0)
				continue;
			if (Activity != null)
				Activity.AppendText("Выгрузка файла " + f.getName() + "...");
			String header = String.format("%s\t%s\t%s\t%d\r\n", Globals.CurrentDatabase.getAgentCode(),
                    "Client", f.getName(), f.length());
			comm.SendString(header);
			comm.SendFinish();
			FileInputStream is = new FileInputStream(f.getPath());
			try {
				while ((n = is.read(buf)) > 0)
					comm.SendData(buf, n);
				comm.Flush();
			} finally {
				is.close();
			}

			String reply = comm.ReceiveString();
			if (!reply.equals("OK"))
				throw new MessageException(reply);

			// Each photo is marked sent right after its own "OK". If a later file fails, the
			// earlier ones stay marked, and the failed one and any after it are tried again on the
			// next run.
			setSent.bindString(1, f.getName());
			setSent.execute();
			if (Activity != null)
				Activity.AppendText("ОК\n");
		}
		} finally {
			setSent.close();
		}
	}

	/**
	 * Replaces all stock values with the server's list. Every Rest is set to 0, then one
	 * "ID<tab>Rest" line is applied per good until an empty line. The work runs in one transaction
	 * with synchronous writes off, and the setting goes back to FULL in finally.
	 */
	public void loadFastRests() throws MessageException, IOException {
		if (comm == null) return;

		String sql;
		Cursor cursor;

		if (Activity != null) Activity.AppendText("Обновление остатков...");
		SQLiteStatement update = Globals.CurrentDatabase.Database.compileStatement
				("UPDATE Goods SET Rest=?2 WHERE ID=?1");
		try {
			sendRequestCheckAnswer("FastRests", true);

			sql = "PRAGMA synchronous=OFF";
			cursor = Globals.CurrentDatabase.Database.rawQuery(sql, null);
			cursor.close();

			Globals.CurrentDatabase.Database.beginTransaction();
			Globals.CurrentDatabase.Database.execSQL("UPDATE Goods SET Rest=0");
			while (true) {
				String resp = comm.ReceiveString();
				if (resp.length() <= 0)
					break;
				String[] split = resp.split("\t");
				// Parameters are bound by number, so ?1 is the ID and ?2 is the Rest, matching the
				// line's field order even though the SQL names Rest first.
				update.bindString(1, split[0]);
				update.bindString(2, split[1]);
				update.execute();
			}
			Globals.CurrentDatabase.Database.setTransactionSuccessful();

			if (Activity != null) Activity.AppendText("ОК\n");

		} finally {
			try {
				Globals.CurrentDatabase.Database.endTransaction();
			} catch (Exception e) { Log.logError(e); }

			update.close();

			sql = "PRAGMA synchronous=FULL";
			cursor = Globals.CurrentDatabase.Database.rawQuery(sql, null);
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Runs updateTasks with the journal kept in memory and synchronous writes off. The finally
	 * block puts both settings back to DELETE and FULL whether the update succeeds or fails.
	 */
	public void loadFastTasks() throws MessageException, IOException {
		Cursor cursor;

		if (Activity != null) Activity.AppendText("Обновление заданий...");
		try {
			sendRequestCheckAnswer("FastTasks", true);

			String sql = "PRAGMA journal_mode=MEMORY";
			cursor = Globals.CurrentDatabase.Database.rawQuery(sql, null);
			cursor.close();

			sql = "PRAGMA synchronous=OFF";
			cursor = Globals.CurrentDatabase.Database.rawQuery(sql, null);
			cursor.close();

			updateTasks(true);
		} finally {
			String sql = "PRAGMA journal_mode=DELETE";
			cursor = Globals.CurrentDatabase.Database.rawQuery(sql, null);
			if (cursor != null)
				cursor.close();

			sql = "PRAGMA synchronous=FULL";
			cursor = Globals.CurrentDatabase.Database.rawQuery(sql, null);
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Sends the report code and the client list, then receives any number of reports. Each one
	 * starts with a line holding id, name and charset separated by tabs; the name defaults to
	 * empty and the charset to Windows-1251. Its body lines, up to an empty line, are written one
	 * after another with no separator into code_id_name.htm in the reports directory.
	 */
	public void loadReport(String code, String descr, String clients) throws MessageException, IOException {
		if (comm == null) return;

		if (Activity != null)
			Activity.AppendText("Загрузка отчёта " + descr + "\n");

		String request = "Report\r\n" + code + "\r\n" + clients + "\r\n";
		sendRequestCheckAnswer(request, false);
		if (Activity != null)
			Activity.AppendText("Сервер подготавливает отчёт\n");
		while (comm.DataPresent()) {
			String resp = comm.ReceiveString();
			if (resp.length() == 0)
				break;
			if (Activity != null)
				Activity.AppendText("Загрузка отчёта...");
			String[] respSplit = resp.split("\t");
			// String.split drops trailing empty strings, so a header made only of tabs, such as
			// "\t\t", splits into zero elements and triggers this error.
			if (respSplit.length < 1)
				throw new MessageException("Неверное число параметров отчёта");
			String id = respSplit[0].trim();
			String name = respSplit.length > 1 ? respSplit[1].trim() : "";
			String format = respSplit.length > 2 ? respSplit[2].trim() : "Windows-1251";

			String fileName = code + "_" + id + "_" + name + ".htm";
			fileName = Globals.checkFileName(fileName);
			File f = new File(Globals.CurrentDatabase.getReportsDir() + "/" + fileName);
			// Any earlier copy is removed first. If reading throws, received stays false and the
			// partial file is deleted too.
			f.delete();
			OutputStreamWriter stream = new OutputStreamWriter(new FileOutputStream(f), format);
			boolean received = false;
			try {
				while (comm.DataPresent()) {
					resp = comm.ReceiveString();
					if (resp.length() == 0)
						break;
					stream.write(resp);
				}
				received = true;
			} finally {
				stream.close();
				if (!received)
					f.delete();
			}
			if (Activity != null)
				Activity.AppendText("ОК\n");
		}
	}

	/**
	 * Sends the start point (longitude, then latitude) and the from/to client fields. It returns
	 * the reply lines, each followed by '\n', or an empty string when there is no connection.
	 */
	public String loadRoute(double longitude, double latitude, String clientsFrom, String clientsTo) throws MessageException, IOException {
		if (comm == null) return "";
		if (Activity != null)
			Activity.AppendText("Загрузка маршрута\n");

		String request = "Route\r\n" + Double.toString(longitude) + "\t" + Double.toString(latitude) + "\r\n" +
				clientsFrom + "\t" + clientsTo + "\r\n";
		sendRequestCheckAnswer(request, false);
		StringBuilder sb = new StringBuilder();
		while (comm.DataPresent()) {
			String resp = comm.ReceiveString();
			if (resp.length() == 0)
				break;
			sb.append(resp);
			sb.append('\n');
		}
		return sb.toString();
	}


    /**
     * Maps Calendar's Sunday-first numbering to Monday = 1 through Sunday = 7, so Sunday gives 7
     * and Saturday gives 6.
     */
    private int getCurrentWeekDay() {
        Calendar cal = Calendar.getInstance();
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                return 7;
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
            default:
                return 0;
        }
    }

	/**
	 * Joins the IDs of today's route clients with "\t \r\n", so IDs A and B give "A\t \r\nB". No
	 * report is requested when today has no route clients.
	 */
	private void loadRouteReport(String id, String name) throws MessageException, IOException {
		String query = "SELECT Client FROM Routes WHERE WeekDay = " + Integer.toString(getCurrentWeekDay());
		Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(query, null);
		String clients = "";
		try {
			while (cursor.moveToNext()) {
				String id2 = cursor.getString(0);
				if (clients.length() > 0)
					clients += "\t \r\n";
				clients += id2.trim();
			}
			if (clients.length() > 0)
				loadReport(id, name.trim(), clients);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Only reports whose LOADR column equals 1 are loaded, each for today's route clients.
	 */
	public void loadRouteReports() throws MessageException, IOException {
		String query = "SELECT ID,DESCR,LOADR FROM Reports;";
		Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(query, null);
		try {
			while (cursor.moveToNext()) {
				if (cursor.getShort(2) == 1)
					loadRouteReport(cursor.getString(0), cursor.getString(1));
			}
		} finally {
			cursor.close();
		}
	}
}
