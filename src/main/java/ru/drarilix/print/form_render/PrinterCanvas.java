package ru.drarilix.print.form_render;

/**
 * Measures and draws one template cell. nWidth already includes any merged columns.
 */
public interface PrinterCanvas {
    /*
        cell - ячейка таблицы
        nWidth - реальная ширина ячейки таблицы с учетом объединенных ячеек
     */
    int getCellHeight(Cell cell, int nWidth) ;

    /*
        cell - ячейка таблицы
        nWidth - реальная ширина ячейки таблицы с учетом объединенных ячеек
            cell.Value // вычисленное значение
            cell.Text // как в шаблоне
     */
    void drawCell(Cell cell, int nWidth);
}
