package ru.drarilix.multiversion.communication;

import android.text.Spannable;

/**
 * The screen an exchange thread reports to. Threads call these methods from their own thread, so
 * implementations post UI work to the UI thread.
 */
public interface IDataExchangeActivity
{
	void AppendText(String s);

	void AppendText(Spannable s);

	/** Replaces the text after the last line feed, for progress shown in place. */
	void UpdateLastLine(String s);

	void AlertError(String s);

	void AlertError(String s, String s2);

	void AlertMessage(String s);

	/** The exchange is over; the screen may close. */
	void exchangeCompleted();

	/** Runs before the exchange of the given action; false cancels it. */
	boolean prepareTask(String action);

	/** Runs after the exchange of the given action with the server's closing message. */
	void finalTask(String action, String result);

	int getActivityResult();

	void setActivityResult(int result);

	void setResult(int resultCode);

	/** Asks for the connection password; okAction runs after it was saved, cancelAction otherwise. */
	void requestConnectionPassword(Runnable okAction, Runnable cancelAction);

	void forceFinish();
}
