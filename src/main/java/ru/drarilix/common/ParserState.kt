package ru.drarilix.common

/**
 * States the expression parser moves between while reading tokens.
 */
enum class ParserState {
    AwaitAcc,  // Та же строка действия/Начало строки
    AwaitAction,  // Знак действия
    AwaitOperand,  // Следующий операнд (т.е. начать новую подстроку действий)
}
