/*
 * Callback that fills in the contents of a given DataGridRow.
 */
package ru.renmelio.dbwidgets;

public interface VirtualRowFill {
	public void FillRow(DataGridRow row);
}
