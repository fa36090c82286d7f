/*
 * Implements PrinterCanvas as a no-op: cells measure zero height, and drawing outputs nothing.
 */
package ru.drarilix.print.form_render;

public class XlsxCanvas implements PrinterCanvas {
    @Override
    public int getCellHeight(Cell cell, int nWidth) {
        return 0;
    }

    @Override
    public void drawCell(Cell cell, int nWidth) {

    }
}
