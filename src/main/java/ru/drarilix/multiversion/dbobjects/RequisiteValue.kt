package ru.drarilix.multiversion.dbobjects

/**
 * Значение реквизита (строка ReqValues или введённое значение): ID и наименование, а также поле
 * документа (linkedField) и его значение (linkedValue), к которым значение привязано.
 */
class RequisiteValue(
    @JvmField val Id: String,
    @JvmField val Descr: String,
    val linkedField: String?,
    val linkedValue: String?
) {
    val id: String
        get() = Id

    override fun toString(): String = Descr

    override fun equals(other: Any?): Boolean = other is RequisiteValue && other.Id == Id

    override fun hashCode(): Int = Id.hashCode()
}
