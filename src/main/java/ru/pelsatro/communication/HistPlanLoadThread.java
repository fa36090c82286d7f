/*
 * Requests sales-help data for a list of clients on its own thread. run sends a line-based request
 * naming each client, imports the answer through DataExchange, and then tells the activity the
 * result. StopExchange stops the DataExchange that run creates, and does nothing before it exists.
 */
package ru.pelsatro.communication;

import java.io.IOException;

import ru.drarilix.common.MessageException;
import ru.drarilix.communication.Communication;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.communication.DataExchangeThread;
import ru.drarilix.multiversion.documents.DrariLixContext;

public class HistPlanLoadThread extends Thread implements DataExchangeThread {
    boolean autoClose;
    DataExchange DE = null;
    private DataExchangeActivity Activity;
    private DrariLixContext drarilixContext;
    String[] clients;

    public HistPlanLoadThread(DrariLixContext drarilixContext, DataExchangeActivity activity, String[] clients) {
        // A null list is rejected here. An empty array is accepted and gives a request with no
        // client lines.
        if (clients == null) throw new IllegalArgumentException("Clients is null");
        this.drarilixContext = drarilixContext;
        this.Activity = activity;
        this.clients = clients;
    }

    @Override
    public void StopExchange() {
        if (DE != null)
            DE.stop();
    }

    @Override
    public void run() {
        Activity.setResult(Activity.RESULT_CANCELED);
        DE = new DataExchange(drarilixContext, Activity);
        try {
            // The request is the word SalesHelp, then one client per CRLF-terminated line, then an
            // empty line that ends the list. For example, clients {"A","B"} give
            // "SalesHelp\r\nA\r\nB\r\n\r\n".
            StringBuilder sb = new StringBuilder();
            sb.append("SalesHelp\r\n");
            for (int i = 0; i < clients.length; i++) {
                String client = clients[i];
                sb.append(client);
                sb.append("\r\n");
            }
            sb.append("\r\n");
            DE.startConnect(60, Communication.DataExchangeModeEnum.StringData);
            DE.sendRequestCheckAnswer(sb.toString(), false);
            DE.importSalesHelp();
            Activity.setResult(Activity.RESULT_OK);
            Activity.AlertMessage(Globals.context.getString(ru.drarilix.resources.R.string.msgLoadComplete));
            if (autoClose) {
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
            try {
                // Ends an open database transaction. Any exception, including the one Android
                // raises when no transaction is open, is ignored so that exchangeCompleted still
                // runs.
                drarilixContext.getDb().endTransaction();
            } catch (Exception e) {
            }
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
