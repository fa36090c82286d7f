/*
 * Declares a single no-argument callback, onSomethingChanged, for implementers.
 */
package ru.renmelio.dbwidgets;

public interface SomethingChanged
{
	void onSomethingChanged();
}
