package ru.pelsatro.documents.orderitem

import androidx.compose.ui.graphics.Color

/** Tint of the save icon while it warns that the rests of goods at the client are to be checked (amber). */
internal val WarningColor = Color(0xFFFFA000)
