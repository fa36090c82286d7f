package ru.drarilix.communication;

import android.content.Context;

import ru.drarilix.common.Log;

/**
 * Logging helpers of the communication package; they hand over to the application log.
 */
final class Assert
{
	private Assert()
	{
	}

	static void logError(Throwable e)
	{
		Log.logError(e);
	}

	static void logUserAction(Context context, String message)
	{
		Log.logUserAction(message);
	}
}
