package ru.drarilix.communication;

import android.content.Context;

/**
 * A failure of the exchange session that is not a broken connection: a refused activation, a
 * missing server, a rejected key. The message is ready to show to the user.
 */
public class CommunicationException extends Exception
{
	public CommunicationException(Context context, String message)
	{
		super(message);
	}

	public CommunicationException(Context context, int messageResId)
	{
		super(context.getString(messageResId));
	}
}
