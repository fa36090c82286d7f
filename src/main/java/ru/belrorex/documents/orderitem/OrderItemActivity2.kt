package ru.belrorex.documents.orderitem

/**
 * The extras of the 5.5 goods line editor. The line is edited in
 * [ru.pelsatro.documents.orderitem.OrderItemActivityCompose] (action "EditRow"), which reads and
 * returns extras named after these constants; the names are the same as its own.
 */
class OrderItemActivity2 {

    /** Extras given to the editor. */
    enum class IntentInput {
        GOOD,
        FIRM,
        HISTORY,
        UNIT_ID,
        PRICE_TYPE_ID,
        COUNT,
        REST,
        BONUS,
        CLIENT_REST,
        CLIENT_FACING,
        REQUISITES,
        BASE_PRICE,
        PLAN,
        EDITABLE,
        PRICE_EDITABLE,
        TYPE_PRICE_EDITABLE,
        DISCOUNT_EDITABLE,
        USE_BONUS,
        USE_CLIENT_REST,
        USE_CLIENT_FACING,
        USE_HISTORY_PLAN,
        USE_REST,
        SHOW_ZERO_COUNT,
        TABLE_ID,
        CLIENT_ID,
        CHECK_CLIENT_REST,
        DISCOUNT_ID,
        STORAGE_ID,
        USE_STORAGE,
        STORAGE_EDITABLE,
        STORAGE_IN_TABLE,
        ID_DOC,
        SERIES,
        USE_SERIES,
        OTHER_LABELS,
        IS_CHECK_PRESENCE,
    }

    /** Extras the editor returns when editing ends. */
    enum class IntentOutput {
        REMOVE,
        UNIT_ID,
        PRICE_TYPE_ID,
        HAS_COUNT,
        COUNT,
        BONUS,
        CLIENT_REST,
        CLIENT_FACING,
        BASE_PRICE,
        REQUISITES,
        STORAGE_ID,
        DISCOUNT_ID,
        SERIES,
    }
}
