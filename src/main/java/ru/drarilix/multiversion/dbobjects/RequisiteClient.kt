package ru.drarilix.multiversion.dbobjects

/** Помечает свойство документа "клиент", от которого зависят значения реквизитов (FieldID "Client"). */
@Target(
    AnnotationTarget.PROPERTY, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.FUNCTION,
    AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER
)
@Retention(AnnotationRetention.RUNTIME)
annotation class RequisiteClient
