/*
 * Runs one report download on its own thread. run opens a string-data connection and asks
 * DataExchange to load the report identified by reportId, under the description read from the
 * local Reports table. It then reports success or an error to the exchange activity. StopExchange
 * stops the DataExchange that run creates, and does nothing before run has created it.
 */
package ru.pelsatro.communication;

import android.database.Cursor;
import android.os.ResultReceiver;

import java.io.IOException;

import ru.drarilix.common.MessageException;
import ru.drarilix.communication.Communication;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.communication.DataExchangeThread;
import ru.drarilix.multiversion.documents.DrariLixContext;

public class GetReportThread extends Thread implements DataExchangeThread {
    DataExchange DE = null;
    private DataExchangeActivity Activity;
    boolean autoClose;

    private DrariLixContext drarilixContext;
    String reportId;
    String reportParams;
    String filename;
    ResultReceiver resultReceiver;

    public GetReportThread(DrariLixContext drarilixContext, DataExchangeActivity activity, String reportId, String reportParams, String filename, ResultReceiver resultReceiver) {
        this.drarilixContext = drarilixContext;
        this.Activity = activity;
        this.reportId = reportId;
        this.reportParams = reportParams;
        this.filename = filename;
        this.resultReceiver = resultReceiver;
    }

    @Override
    public void StopExchange() {
        if (DE != null) {
            DE.stop();
        }
    }

    private String getReportName(String reportId) {
        // Looks up the report description by ID and returns an empty string when no row matches,
        // so the report is still requested, with a blank name.
        Cursor c = drarilixContext.getDb().rawQuery("SELECT DESCR FROM Reports WHERE ID=?",
                new String[]{String.valueOf(reportId)});
        String result = "";
        if (c.moveToFirst()) {
            result = c.getString(0);
        }
        c.close();
        return result;
    }

    @Override
    public void run() {
        // The result is set to cancelled first, so any exception below leaves the activity
        // cancelled; it becomes OK only after loadReport returns with no recorded failure.
        Activity.setResult(Activity.RESULT_CANCELED);
        DE = new DataExchange(drarilixContext, Activity);
        try {
            DE.startConnect(60, Communication.DataExchangeModeEnum.StringData);
            // Captured locals must be effectively final, so a one-element array lets the error
            // callback record its error for the check after loadReport. A throwable that is not an
            // Exception is wrapped in one.
            final Exception[] failure = new Exception[1];
            DE.loadReport(reportId, getReportName(reportId), reportParams, () -> { }, e -> failure[0] = (e instanceof Exception) ? (Exception) e : new Exception(e));
            if (failure[0] != null)
                throw failure[0];
            Activity.setResult(Activity.RESULT_OK);
            Activity.resultCode = Activity.RESULT_OK;
            if (autoClose){
                Activity.forceFinish();
            }
        } catch (MessageException e) {
            Activity.AlertError(e.getMessage());
        } catch (IOException e) {
            Activity.AlertError("Ошибка передачи данных: " + e.getMessage());
        } catch (Exception e) {
            Activity.AlertError("Ошибка: " + e.getMessage());
        } finally {
            DE.disconnect();
            Activity.exchangeCompleted();
        }
    }

    @Override
    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    @Override
    public Thread getThread() {
        return this;
    }
}
