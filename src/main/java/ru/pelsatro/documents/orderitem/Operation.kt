package ru.pelsatro.documents.orderitem

/** What the editor does with the document line: adds it, updates the line already there, or removes it. */
enum class Operation {
    ADD,
    UPDATE,
    DELETE,
}
