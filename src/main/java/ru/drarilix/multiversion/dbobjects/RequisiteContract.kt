package ru.drarilix.multiversion.dbobjects

/** Помечает свойство документа "договор", от которого зависят значения реквизитов (FieldID "Contract"). */
@Target(
    AnnotationTarget.PROPERTY, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.FUNCTION,
    AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER
)
@Retention(AnnotationRetention.RUNTIME)
annotation class RequisiteContract
