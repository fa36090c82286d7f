package ru.pelsatro.documents.orderitem

/** Outcome of editing the line; SUCCEEDED once a save passed its checks and the editor may close. */
enum class Result {
    SUCCEEDED,
}
