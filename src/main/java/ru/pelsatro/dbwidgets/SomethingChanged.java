/*
 * Callback interface with one method, called when something has changed.
 */
package ru.pelsatro.dbwidgets;

public interface SomethingChanged 
{
	public void onSomethingChanged();
}
