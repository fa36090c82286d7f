package ru.drarilix.multiversion.manager

import ru.drarilix.resources.R

/** Значки задач и документов. */
object IconUtils {

    /**
     * Значок задачи по её типу (номеру таблицы документа, которым она выполняется) и параметру
     * extra ("GPS" - отметка координат).
     */
    @JvmStatic
    fun getIconTaskResId(type: Int, extra: String?): Int = when (type) {
        12 -> R.drawable.doc_prodaja
        14 -> R.drawable.doc_zayavka
        16 -> R.drawable.doc_pokupka
        18 -> R.drawable.doc_pko
        19 -> R.drawable.do_anket
        35 -> if (extra == "GPS") R.drawable.client_gps else R.drawable.do_photo
        37 -> R.drawable.do_inventory
        else -> R.drawable.do_action
    }
}
