package ru.renmelio.communication;

import android.content.Context;
import android.database.Cursor;
import android.os.PowerManager;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import ru.drarilix.common.Assert;
import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.communication.DataExchangeThread;
import ru.drarilix.multiversion.communication.IDataExchangeActivity;
import ru.drarilix.multiversion.utils.NoticeUtils;

public class FullLoadThread extends Thread implements DataExchangeThread {
    /**
     * Created at the start of run and null before that, which is why StopExchange checks it.
     */
    DataExchange DE = null;
    private IDataExchangeActivity Activity;

    public FullLoadThread(IDataExchangeActivity activity) {
        Activity = activity;
    }

    @Override
    public void StopExchange() {
        if (DE != null)
            DE.stop();
    }

    @Override
    public Thread getThread() {
        // Returns this load thread.
        return this;
    }

    @Override
    public void setAutoClose(boolean autoClose) {
        // игнорируем
    }

    @Override
    public void run() {
        int prevMode = 0;
        // 0 and the later -1 are the values of Activity.RESULT_CANCELED and RESULT_OK, so the
        // result stays cancelled unless every import step before it completes.
        Activity.setActivityResult(0);
        DE = new DataExchange(Activity);
        PowerManager pm = (PowerManager) Globals.context.getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen and CPU on during the load. The lock is tagged with the
        // class name and released in finally.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass()
                .getName());
        try {
            wl.acquire();

            DE.startConnect(prevMode);
            DE.updateApplication(false);
            Activity.AppendText("Загрузка данных...\n");

            DE.sendRequestCheckAnswer("FullLoad", false);


            Cursor tempC;
            tempC = Globals.CurrentDatabase.Database.rawQuery("PRAGMA journal_mode=MEMORY", null);
            tempC.close();
            tempC = Globals.CurrentDatabase.Database.rawQuery("PRAGMA synchronous=OFF", null);
            tempC.close();

            // Each pass reads one table name and calls the importer that consumes that table's
            // data from the same stream. The loop ends when no data is pending or an empty name
            // arrives. For example, the sequence Goods, Prices, empty name imports goods, then
            // prices, and then leaves the loop. Names are matched case-sensitively.
            while (true) {//Прием данных
                if (!DE.comm.DataPresent()) break;
                String TableName = DE.comm.ReceiveString();
                if (TableName.length() == 0) break;
                if (TableName.equals("Goods")) {
                    //Прием и импорт товаров
                    DE.importGoods();
                    continue;
                }
                if (TableName.equals("GoodGroups")) {
                    //Прием и импорт групп товаров
                    DE.ImportGoodGroups();
                    continue;
                }
                if (TableName.equals("Storages")) {
                    //Прием и импорт складов
                    DE.importStorages();
                    continue;
                }
                if (TableName.equals("Units")) {
                    //Прием и импорт единиц измерения
                    DE.ImportUnits();
                    continue;
                }
                if (TableName.equals("Clients")) {
                    //Прием и импорт клиентов
                    DE.ImportClients();
                    continue;
                }
                if (TableName.equals("ClientSegments")) {
                    //Прием и импорт сегментов
                    DE.ImportClientSegments();
                    continue;
                }
                if (TableName.equals("ClientSegmentAssign")) {
                    //Прием и импорт назначений сегментов клиентам
                    DE.ImportClientSegmentAssign();
                    continue;
                }
                if (TableName.equals("Contracts")) {
                    //Прием и импорт контрактов
                    DE.ImportContracts();
                    continue;
                }
                if (TableName.equals("Agents")) {
                    //Прием и импорт агентов
                    DE.ImportAgents();
                    continue;
                }
                if (TableName.equals("Discounts")) {
                    //Прием и импорт скидок
                    DE.ImportDiscounts();
                    continue;
                }
                if (TableName.equals("PriceTypes")) {
                    //Прием и импорт типов цен
                    DE.ImportPriceTypes();
                    continue;
                }
                if (TableName.equals("Prices")) {
                    //Прием и импорт цен
                    DE.ImportPrices();
                    continue;
                }
                if (TableName.equals("Firms")) {
                    //Прием и импорт фирм
                    DE.ImportFirms();
                    continue;
                }
                if (TableName.equals("Route")) {
                    DE.ImportRoutes();
                    continue;
                }
                if (TableName.equals("Properties")) {
                    DE.ImportProperties();
                    continue;
                }
                if (TableName.equals("SalesHelp")) {
                    DE.ImportSalesHelp();
                    continue;
                }
                if (TableName.equals("AnketForms")) {
                    DE.ImportAnketForms();
                    continue;
                }
                if (TableName.equals("PrnForms")) {
                    DE.ImportPrnForms();
                    continue;
                }
                if (TableName.equals("Service")) {
                    DE.importServiceData();
                    continue;
                }
                if (TableName.equals("Messages")) {
                    DE.ImportMessages();
                    continue;
                }
                if (TableName.equals("Settings")) {
                    DE.ImportSettings();
                    continue;
                }
                if (TableName.equals("Forms")) {
                    DE.ImportForms();
                    continue;
                }
                if (TableName.equals("Requisites")) {
                    DE.ImportRequisites();
                    continue;
                }
                if (TableName.equals("ReqValues")) {
                    DE.ImportReqValues();
                    continue;
                }
                if (TableName.equals("Tasks")) {
                    DE.ImportTasks();
                    continue;
                }
                // An unrecognised name aborts the whole load through the MessageException handler,
                // so no later tables are imported.
                throw new MessageException("Неверное имя таблицы (" + TableName + ").");
            }

            // дата последней загрузки - начало текущего дня
            Date loadDate = Calendar.getInstance().getTime();
            // Only hours, minutes and seconds are zeroed, in local time. For 14:35:12.345 the
            // stored value is 00:00:00.345 of the same day.
            loadDate.setHours(0);
            loadDate.setMinutes(0);
            loadDate.setSeconds(0);
            Globals.CurrentDatabase.setLastLoadDate(loadDate);

            DE.sendErrorLog();
            DE.loadRouteReports();
            // Success is recorded before VACUUM, so a failed vacuum does not undo the result.
            Activity.setActivityResult(-1);


            Activity.AppendText("Упаковка базы данных...");
            // VACUUM rebuilds the database file to reclaim space after the import. Its error is
            // shown but does not abort the load, and OK is appended regardless.
            try {
                Globals.CurrentDatabase.Database.execSQL("VACUUM");
            } catch (Exception e) {
                Activity.AlertError(e.getMessage());
            }
            Activity.AppendText("ОК\n");

            NoticeUtils.noticeStandard();

        } catch (MessageException e) {
            Activity.AlertError(e.getMessage());
        } catch (IOException e) {
            // Transfer errors pass a fixed text and the exception message separately. Other
            // unexpected exceptions are logged and shown with toString, which includes the class
            // name.
            Activity.AlertError("Ошибка передачи данных", e.getMessage());
        } catch (Exception e) {
            Assert.logError(e);
            Activity.AlertError(e.toString());
        } finally {
            DE.disconnect();
            wl.release();
            try {
                // Ends one open transaction and ignores the exception raised when none is open.
                Globals.CurrentDatabase.Database.endTransaction();
            } catch (Exception e) {
            }
            // Because this runs in finally, the completion message is shown after errors too.
            Activity.AlertMessage("Загрузка завершена");
            Activity.exchangeCompleted();

            while (Globals.CurrentDatabase.Database.inTransaction())
                Globals.CurrentDatabase.Database.endTransaction();

            Cursor temp;

            // Restores the file-based rollback journal and full synchronous writes that were
            // relaxed before the loop; each cursor is closed only when the query returned one.
            temp = Globals.CurrentDatabase.Database.rawQuery("PRAGMA journal_mode=DELETE", null);
            if (temp != null)
                temp.close();

            temp = Globals.CurrentDatabase.Database.rawQuery("PRAGMA synchronous=FULL", null);
            if (temp != null)
                temp.close();
        }


    }
}
