/*
 * Declares one no-argument callback for notifying a listener of a change.
 */
package ru.obrerex.dbwidgets;

public interface SomethingChanged {
	public void onSomethingChanged();
}
