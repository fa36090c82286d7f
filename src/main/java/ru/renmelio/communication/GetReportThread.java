package ru.renmelio.communication;

import android.database.Cursor;

import java.io.IOException;

import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.communication.DataExchangeThread;

/**
 * Downloads one report from the server by id and name, setting RESULT_OK only when loading
 * succeeds.
 */
public class GetReportThread extends Thread implements DataExchangeThread {
    DataExchange DE = null;
    private DataExchangeActivity Activity;
    boolean autoClose;

    String reportId;
    String reportParams;

    public GetReportThread(DataExchangeActivity activity, String reportId, String reportParams) {
        this.Activity = activity;
        this.reportId = reportId;
        this.reportParams = reportParams;
    }

    @Override
    public void StopExchange() {
        if (DE != null) {
            DE.stop();
        }
    }

    private String getReportName(String reportId) {
        // Gets the report's display name from the local Reports table; an unknown id yields an
        // empty name and the load still goes ahead.
        Cursor c = Globals.CurrentDatabase.Database.rawQuery("SELECT DESCR FROM Reports WHERE ID=?",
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
        // Starts out cancelled so any exception leaves the activity with RESULT_CANCELED.
        Activity.setResult(Activity.RESULT_CANCELED);
        DE = new DataExchange(Activity);
        try {
            DE.startConnect(0);
            DE.loadReport(reportId, getReportName(reportId), reportParams);
            Activity.setResult(Activity.RESULT_OK);
            // resultCode is kept in step with setResult so the activity can read the outcome
            // itself.
            Activity.resultCode = Activity.RESULT_OK;
            // Closes the activity only after a successful load; on error it stays open to show the
            // message.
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
