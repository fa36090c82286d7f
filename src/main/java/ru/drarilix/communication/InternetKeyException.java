package ru.drarilix.communication;

import android.content.Context;

/**
 * The server refused the device's internet key (CheckSN answered with the bad device text).
 */
public class InternetKeyException extends CommunicationException
{
	public InternetKeyException(Context context, int messageResId)
	{
		super(context, messageResId);
	}
}
