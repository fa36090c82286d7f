package ru.drarilix.common.widgets

import java.lang.reflect.Field

/**
 * Common contract of the value widgets: a widget shows one value, can be bound to a field of an
 * object (by reflection) or to a getter/setter pair, and reports a user change through
 * [OnSelectedListener].
 *
 * The setter keeps the Java form `Function1<Object, Unit>` (no wildcards), which the Java widgets
 * implement.
 */
interface DrariLixWidget {

    /** Shows the field's current value; later changes are written back to the field. */
    @Throws(IllegalArgumentException::class, IllegalAccessException::class)
    fun Bind(obj: Any, field: Field)

    /** Shows the getter's value; later changes are passed to the setter. */
    fun Bind(getter: () -> Any, setter: @JvmSuppressWildcards (Any) -> Unit)

    fun set(obj: Any?)

    fun get(): Any?

    fun setOnSelectedListener(listener: OnSelectedListener)

    fun setOnBeforeSelectListener(listener: OnBeforeSelectListener)

    fun setEnabled(enabled: Boolean)

    fun setHint(hint: String)

    fun setError(error: String)
}
