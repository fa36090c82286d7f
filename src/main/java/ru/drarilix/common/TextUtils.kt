/*
 * Converts an HTML string into a Compose AnnotatedString. HtmlCompat first parses the markup into
 * an Android Spanned, whose plain text becomes the result's text. Each span is then turned into a
 * SpanStyle over the same start and end offsets. Bold, italic, underline, text colour and links
 * are carried over, and links also keep their URL.
 */
package ru.drarilix.common

import android.graphics.Typeface
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.UrlAnnotation
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.core.text.HtmlCompat

class TextUtils {
    companion object {
        fun htmlToAnnotatedString(s: String, flags: Int = 0): AnnotatedString {
            val builder = AnnotatedString.Builder()
            val spanned: Spanned = HtmlCompat.fromHtml(s, flags)

            // The text is appended once at offset zero, so the offsets read from the Spanned can
            // be used unchanged in the builder.
            builder.append(spanned.toString())

            // Every span is fetched; a span of any type not matched below adds nothing.
            for (span in spanned.getSpans(0, spanned.length, Any::class.java)) {
                val start = spanned.getSpanStart(span)
                val end = spanned.getSpanEnd(span)

                when(span) {
                    is StyleSpan -> {
                        // A StyleSpan with any other style, such as Typeface.NORMAL, adds no
                        // style.
                        when(span.style) {
                            Typeface.BOLD -> builder.addStyle(SpanStyle(fontWeight = FontWeight.Bold), start, end)
                            Typeface.ITALIC -> builder.addStyle(SpanStyle(fontStyle = FontStyle.Italic), start, end)
                            Typeface.BOLD_ITALIC -> builder.addStyle(SpanStyle(fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic), start, end)
                        }
                    }
                    is UnderlineSpan -> {
                        builder.addStyle(SpanStyle(textDecoration = TextDecoration.Underline), start, end)
                    }
                    is ForegroundColorSpan -> {
                        // foregroundColor is an ARGB int, so 0xFFFF0000 becomes opaque red.
                        val compose = Color(span.foregroundColor)
                        builder.addStyle(SpanStyle(color = compose), start, end)
                    }
                    is URLSpan -> {
                        builder.addStyle(SpanStyle(color = Color.Blue, textDecoration = TextDecoration.Underline), start, end)
                        // Colour and underline only mark the link visually; the annotation keeps
                        // the URL so it can be read back over the same range.
                        builder.addUrlAnnotation(
                            UrlAnnotation(span.url),
                            start,
                            end
                        )
                    }
                }
            }

            return builder.toAnnotatedString()
        }
    }
}
