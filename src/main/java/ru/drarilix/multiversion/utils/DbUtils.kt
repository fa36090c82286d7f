/*
 * Helpers for Android SQLite queries: a lowercase LIKE pattern built from user input, Cursor
 * walking as an iterable or a lazy sequence, and goods-rest totals keyed by storage id.
 */
package ru.drarilix.multiversion.utils

import android.database.Cursor
import kotlin.sequences.sequence
import ru.drarilix.multiversion.database.Countable
import ru.drarilix.multiversion.database.GoodRest
import ru.drarilix.multiversion.database.sum
import ru.drarilix.multiversion.dbobjects.Storage

@Suppress("PropertyName")
class DbUtils {
    companion object {
        data class LikeExpression(val str: String, val escape: String) {
            override fun toString(): String  = "LIKE '$str' $escape"
        }

        /**
         * Example: "It's 50% off" loses its quote, escapes the percent sign, turns spaces into
         * wildcards and becomes LIKE '%its%50\%%off%' ESCAPE '\'.
         */
        fun createLowercaseLikeExpression(searchString: String): LikeExpression {
            val str = searchString
                .replace("['\"]".toRegex(), "")
                .replace("%", "\\%")
                .replace("_", "\\_")
                .replace("\\s+".toRegex(), " ")
                .replace(" ", "%")
                .lowercase()
                .let { "%$it%" }

            return LikeExpression(str, "ESCAPE '\\'")
        }

        /**
         * Each new iterator rewinds with moveToFirst, so an empty cursor yields nothing; the
         * cursor stays open.
         */
        fun <T> Cursor.asIterable(mapper: Cursor.() -> T): Iterable<T> = object : Iterable<T> {
            override fun iterator(): Iterator<T> {
                return object : Iterator<T> {
                    private var hasNextRow = this@asIterable.moveToFirst()

                    override fun hasNext(): Boolean {
                        return hasNextRow
                    }

                    override fun next(): T {
                        val item = mapper(this@asIterable)
                        hasNextRow = this@asIterable.moveToNext()
                        return item
                    }
                }
            }
        }

        /**
         * Reads from the cursor's current position onward and closes it only once the sequence is
         * fully consumed.
         */
        fun <T> cursorToSequence(c: Cursor, mapper: Cursor.() -> T): Sequence<T> = sequence {
            while (c.moveToNext())
                yield(mapper(c))
            c.close()
        }

        fun restsTotal(rests: Map<String, GoodRest>): GoodRest = rests.values.sum()

        /**
         * A void storage sums every rest; otherwise its Id is looked up, and an absent entry gives
         * zero.
         */
        fun restsStorage(rests: Map<String, GoodRest>, storage: Storage, isStorageInTable: Boolean): GoodRest =
            if (storage.isVoid) {
                if (isStorageInTable) rests.values.sum() else rests.values.sum()
            } else rests[storage.Id] ?: Countable(0.0)
    }
}
