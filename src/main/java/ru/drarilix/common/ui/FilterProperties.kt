package ru.drarilix.common.ui

internal class FilterProperties {

    /**
     * Maps each property key to its selected values, so duplicate values collapse.
     */
    data class State(
        val filterProperties: Map<String, Set<String>>
    )
}
