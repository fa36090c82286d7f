/*
 * Starts the 5.5 exchange jobs: loads, document sends and photo sends. Each override builds a
 * fresh context over the current database and creates a thread. It stores that thread in
 * DataExchangeThread and then starts it. The update load swaps in the 5.5 DataExchange through an
 * anonymous UpdateLoadThread.
 */
package ru.belrorex.communication;

import android.content.Intent;

import ru.drarilix.common.Log;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.documents.DrariLixContext;
import ru.drarilix.multiversion.documents.DrariLixDocument;
import ru.pelsatro.communication.UpdateLoadThread;

/**
 * Exchange screen of version 5.5: the 5.4 screen whose loads, document and photo sends run with
 * the 5.5 exchange (schema of 5.5, its tables and document kinds).
 */
public class DataExchangeActivity extends ru.pelsatro.communication.DataExchangeActivity
{
	private DrariLixContext newContext()
	{
		// The context's activity is this screen, and it uses both the current database entry and
		// its Database object.
		return new DrariLixContext(DataExchangeActivity.this, Globals.CurrentDatabase, Globals.CurrentDatabase.Database);
	}

	@Override
	protected void fullLoad(Intent i)
	{
		FullLoadThread fullLoadThread = new FullLoadThread(newContext(), DataExchangeActivity.this);
		// The thread is stored before start, so DataExchangeThread already refers to it while it
		// runs.
		DataExchangeThread = fullLoadThread;
		fullLoadThread.start();
	}

	@Override
	protected void updateLoad(Intent i)
	{
		final DrariLixContext context = newContext();
		// Only createDataExchange is overridden, so the update load keeps the 5.4 thread steps but
		// reads the 5.5 tables and columns.
		UpdateLoadThread updateLoadThread = new UpdateLoadThread(context, DataExchangeActivity.this)
		{
			@Override
			protected ru.pelsatro.communication.DataExchange createDataExchange()
			{
				return new DataExchange(context, DataExchangeActivity.this);
			}
		};
		DataExchangeThread = updateLoadThread;
		updateLoadThread.start();
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void sendDocument(Intent i)
	{
		// A missing DocID extra is passed on as -1.
		int docId = i.getIntExtra("DocID", -1);
		Class<?> classDoc;
		try
		{
			// A missing DocClass extra makes forName throw a NullPointerException, which also
			// leads to the fallback below.
			classDoc = Class.forName(i.getStringExtra("DocClass"));
		}
		catch (Exception ex)
		{
			// Without the class the 5.4 way is taken, which goes on with no class.
			Log.logError(ex);
			super.sendDocument(i);
			return;
		}
		SendDocThread sendDocThread = new SendDocThread(newContext(), DataExchangeActivity.this, docId, (Class<DrariLixDocument>) classDoc);
		DataExchangeThread = sendDocThread;
		sendDocThread.start();
	}

	@Override
	protected void sendDocs(Intent i)
	{
		SendDocThread sendDocThread = new SendDocThread(newContext(), DataExchangeActivity.this);
		DataExchangeThread = sendDocThread;
		sendDocThread.start();
	}

	@Override
	protected void sendPhotos(Intent i)
	{
		SendPhotoThread sendPhotoThread = new SendPhotoThread(newContext(), DataExchangeActivity.this);
		DataExchangeThread = sendPhotoThread;
		sendPhotoThread.start();
	}
}
