/*
 * Keeps one pending session ID per host code in CommunicationPreferences: it is loaded at
 * construction, persisted whenever set, and cleared in storage when taken. A value still stored at
 * the next construction therefore shows it was never taken.
 */
package ru.drarilix.communication;

import android.content.Context;

class SessionJournal
{
	private String previousJournal = "";
	private String journal = "";
	private String hostCode;
	
	public SessionJournal(Context context, String hostCode)
	{
		this.hostCode = hostCode;
		this.journal = loadJournal(context);
	}
	
	private void saveJournal(Context context, String journal)
	{
		CommunicationPreferences prefs = new CommunicationPreferences(context, true);
		
		prefs.setJournal(hostCode, journal);
	}
	
	public void setJournal(Context context, String journal)
	{
		this.journal = journal;
		saveJournal(context, journal);
	}

	public boolean hasJournal(Context context)
	{
		return journal.length() != 0;
	}
	
	private String loadJournal(Context context)
	{
		CommunicationPreferences prefs = new CommunicationPreferences(context, true);
		
		return prefs.getJournal(hostCode);
	}
	
	/**
	 * Returns the current journal and persists an empty one in its place.
	 */
	public String takeJournal(Context context)
	{
		previousJournal = journal;
		journal = "";
		
		saveJournal(context, journal);
		
		return previousJournal;
	}
}
