/*
 * Pages data on demand for Compose lazy lists and grids through a caller-supplied load function
 * that takes the previous page's key and pageSize and returns items plus the key for the next
 * page. renderItems calls getItem for each visible index. getItem returns a cached item or null,
 * and passes missing nearby pages to preloadChunks, which fetches them on Dispatchers.IO via
 * getChunk and then publishes a new State. State's key map and chunk cache are filled in place,
 * and its isLoading flag allows one preload at a time. Only the keys, the last discovered index
 * and the end flag survive saved-state restore.
 */
package ru.belrorex.database

import android.os.Parcel
import android.os.Parcelable
import android.util.LruCache
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.parcelize.Parcelize

/**
 * LazyAdapter - реализация лоадера данных для LazyList / LazyGrid
 */
class LazyAdapter <K : Parcelable, V : Parcelable>(
    private val pageSize : Int,
    private val load: suspend (K?, Int) -> LoadResult<K,V>,
) {


    /**
     * Keeps the paging State across recomposition and saved-state restore under the given key; a
     * new key yields a fresh State with no pages and idxLastDiscovered of -1.
     */
    @Composable
    fun rememberAdapterState(key: String) =
        rememberSaveable(
            key,
            key = key
        ) {
            mutableStateOf(
                State<K, V>(
                    mutableMapOf(),
                    -1,
                    LruCache(SIZE_CACHE),
                    false,
                    false
                )
            )
        }

    /**
     * One loaded page, where idx is the list index of its first item (page number times pageSize),
     * while the cache stores it under the page number; toString shows the covered range, e.g. idx
     * 40 with 20 items prints "40 - 59".
     */
    @Parcelize
    class Chunk<K: Parcelable, V: Parcelable>(
        val idx: Int,
        val data: LoadResult<K, V>
    ): Parcelable {

        override fun toString(): String =
            "$idx - ${idx + data.data.size - 1}"
    }

    /**
     * lastKey is the key that loads the following page, and a null lastKey is taken as the end of
     * the data.
     */
    @Parcelize
    class LoadResult<K: Parcelable,V: Parcelable>(
        val data: List<V>,
        val lastKey : K?,
    ): Parcelable


    /**
     * keysPageStart maps a page number to the key that loads it, and page 0 loads with a null key;
     * chunks caches up to SIZE_CACHE pages by page number. Data class copy shares the same map and
     * cache objects, so getChunk's writes show in every copy.
     */
    data class State <K:Parcelable, V:Parcelable> (
        val keysPageStart : MutableMap<Int, K>,
        val idxLastDiscovered : Int,
        val chunks: LruCache<Int, Chunk<K,V>>,
        val isLoading : Boolean,
        val isEndFound : Boolean,
    ) : Parcelable {

        @Parcelize
        class ParcelableStateHolder<K: Parcelable, V: Parcelable> (
            val keysPageStart: MutableMap<Int, K>,
            val idxLastDiscovered: Int,
            val isEndFound: Boolean
        ): Parcelable

        /**
         * Rebuilds State from a saved holder with an empty cache and isLoading false; a null
         * holder gives empty keys, index 0 and no end found.
         */
        constructor(holder: ParcelableStateHolder<K,V>?) : this(
            holder?.keysPageStart ?: mutableMapOf(),
            holder?.idxLastDiscovered ?: 0,
            LruCache(SIZE_CACHE),
            false,
            holder?.isEndFound ?: false
        )

        constructor(parcel: Parcel): this (
            parcel.readParcelable<ParcelableStateHolder<K, V>>(State::class.java.classLoader)
        )

        override fun describeContents(): Int = 0
        /**
         * Writes only the keys, the last discovered index and the end flag, so cached pages and
         * the loading flag are not saved.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(
                ParcelableStateHolder<K,V>(
                    keysPageStart,
                    idxLastDiscovered,
                    isEndFound
                ),
                0
            )
        }

        /**
         * Parcel creator used when restoring State; it erases both type arguments to Parcelable.
         */
        companion object CREATOR : Parcelable.Creator<State<Parcelable, Parcelable>> {
            override fun createFromParcel(parcel: Parcel): State<Parcelable, Parcelable> {
                return State<Parcelable,Parcelable>(parcel)
            }

            override fun newArray(size: Int): Array<State<Parcelable, Parcelable>?> {
                return arrayOfNulls(size)
            }
        }
    }


    /**
     * Returns the page's chunk, or null when the data ends before that page. On a cache miss it
     * starts from the highest page at or below the target whose key is known (page 0 if none) and
     * loads each page in turn up to the target, caching every chunk and recording each next-page
     * key. Example: keys known for pages 1 and 2, target page 4, so pages 2, 3 and 4 are loaded.
     */
    private suspend fun getChunk(
        idxPageStart: Int,
        state: State<K, V>,
    ): Chunk<K, V>? {
        // Если чанк уже загружен - делать ничего не надо
        state.chunks[idxPageStart]?.let {
            return it
        }


        // Находим индекс ближайшего загруженного чанка
        val idxPageStartLoaded = state.keysPageStart.keys.sorted().reversed().find {
            it <= idxPageStart
        } ?: 0

        // Получить значение ключа последней страницы
        val keyLast = with(idxPageStartLoaded) {
            // Page 0 is loaded with a null key; any later page needs the key recorded by the page
            // before it.
            if (this == 0) null
            else state.keysPageStart[this]
        }

        var pageNext: LoadResult<K, V> = load(keyLast, pageSize)

        // Последовательно догружаем страницы до запрошенной
        var i = idxPageStartLoaded
        while (true) {

            // A page whose lastKey is null is treated as the end. It still produces a chunk if it
            // has items, and the walk stops there.
            val chunk = if (pageNext.lastKey != null || pageNext.data.isNotEmpty()) Chunk(
                i * pageSize, pageNext
            ) else null

            chunk?.let {
                // The key returned with page i is what loads page i + 1, so it is stored under i +
                // 1 for later walks to start from.
                it.data.lastKey?.let { key -> state.keysPageStart[i + 1] = key }
                state.chunks.put(i, it)
            }

            val done = i == idxPageStart
            if (done) return chunk

            // A null lastKey before reaching the target means the target page does not exist.
            pageNext.lastKey ?: return null

            i++
            pageNext = load(pageNext.lastKey, pageSize)
        }
    }


    /**
     * Runs at most one loading job at a time: a request made while isLoading is set is dropped,
     * and getItem asks again on a later call. isLoading is set before launching, so repeated
     * getItem calls in the same composition start no extra jobs.
     */
    private fun preloadChunks(
        idxPagesToPreload: Array<Int>,
        statePaging: MutableState<State<K, V>>,
        scope: CoroutineScope
    ) {
        with(statePaging) {
            val stateOld = value
            if (stateOld.isLoading) return
            value = stateOld.copy(isLoading = true)

            scope.launch(Dispatchers.IO) {

                var stateNew = stateOld.copy(isLoading = false)

                // Any exception stops the remaining pages but still falls through to publishing
                // stateNew with isLoading false, keeping the keys and chunks cached before the
                // failure.
                try {
                    idxPagesToPreload.forEach { idxPageStart ->
                        val chunk = getChunk(idxPageStart, stateOld)

                        // Each loaded page sets idxLastDiscovered to its last item index, never
                        // below the value before this job; e.g. a chunk at 40 with 20 items gives
                        // 59. A null chunk means the data ends before that page, so the end is
                        // marked found.
                        stateNew = if (chunk != null)
                            stateNew.copy(
                                idxLastDiscovered = (chunk.idx + chunk.data.data.size - 1)
                                    .coerceAtLeast(stateOld.idxLastDiscovered)
                            )
                        else stateNew.copy(isEndFound = true)
                    }
                } catch (e: Exception) {
                    // A failed load leaves isLoading reset, so missing pages are requested again.
                }

                // Publishes the result through a coroutine in scope's own context rather than on
                // Dispatchers.IO; the write recomposes readers, which call getItem again.
                scope.launch { value = stateNew }
            }
        }
    }


    /**
     * Returns the item at idx if its page is cached, else null, and requests any missing page
     * among the current one, the one before and the one after. Because it reads statePaging.value,
     * composable callers recompose when loading finishes.
     */
    fun getItem(
        idx: Int,
        statePaging: MutableState<State<K, V>>,
        scope: CoroutineScope
    ): V? {

        val stateOld = statePaging.value

        // Создаем массив для добавления в preload, если данные еще не загружены
        val idxPagesToPreload = mutableListOf<Int>()

        val chunkCurrent = run {
            // idxPagePrev и idxPageNext определяют соседние страницы вокруг страницы,
            // в которой находится запрашиваемый idx
            val idxPageCurrent = idx / pageSize
            // Example with pageSize 20 and idx 45: current page 2, previous page 1, next page 3.
            val idxPagePrev = idxPageCurrent - 1
            val idxPageNext = idxPageCurrent + 1

            val chunk = stateOld.chunks[idxPageCurrent]

            // Если текущая страница еще не загружена - добавить данные в массив для Preload
            idxPagesToPreload.run {
                if (chunk == null)
                    add(idxPageCurrent)
            }

            // Если предыдущая страница еще не загружена - добавить данные в массив для Preload
            idxPagesToPreload.apply {
                if (idxPagePrev >= 0 && stateOld.chunks[idxPagePrev] == null)
                    idxPagesToPreload.add(idxPagePrev)
            }


            // Если следующая страница еще не загружена И
            // (конец списка не найден ИЛИ следующая страница не дальше последней обнаруженной)
            idxPagesToPreload.apply {
                val idxPreloadNext = stateOld.run {
                    // Once the end is found, the next page is requested only if it is not past the
                    // page holding the last discovered item; e.g. idxLastDiscovered 59 with
                    // pageSize 20 caps it at page 2, so page 3 is not requested.
                    if (isEndFound) idxLastDiscovered / pageSize
                    else null
                }

                val restrictionPagesRange =
                    idxPreloadNext == null || idxPageNext <= idxPreloadNext

                if (restrictionPagesRange && stateOld.chunks[idxPageNext] == null)
                    add(idxPageNext)
            }

            chunk
        }

        if (idxPagesToPreload.isNotEmpty()) {
            preloadChunks(
                idxPagesToPreload.toTypedArray(),
                statePaging,
                scope
            )
        }

        // The offset is range-checked because the last page can be short; e.g. idx 45 in a chunk
        // at 40 gives item 5, while an index past the end of the final page gives null.
        return chunkCurrent?.let { chunk ->
            val idxItem = idx - chunk.idx
            chunk.data.let { loadResult ->
                if (idxItem in 0 until loadResult.data.size)
                    loadResult.data[idx - chunk.idx]
                else null
            }
        }
    }

    companion object {
        /**
         * Количество страниц, одновременно хранимых в кэше
         */
        const val SIZE_CACHE = 10

        /**
         * Until the end is found the list reports a large fixed count so scrolling can continue;
         * afterwards the count is exactly idxLastDiscovered + 1. Items are keyed by index, and
         * content receives null while an item's page is still loading.
         */
        fun <K:Parcelable, V:Parcelable> LazyListScope.renderItems(
            adapter: LazyAdapter<K, V>,
            state: MutableState<State<K, V>>,
            scope: CoroutineScope,
            content: @Composable (V?) -> Unit
        ) {
            return this.items(
                count = if (state.value.isEndFound)
                    state.value.idxLastDiscovered + 1
                else 0x0FFF_FFFF,
                key = { idx -> idx }
            ) { idx ->
                content(
                    adapter.getItem(
                        idx,
                        state,
                        scope
                    )
                )
            }
        }

        /**
         * Grid counterpart of the list version, with the same count rule but a different large
         * count before the end is found and no item keys.
         */
        fun <K:Parcelable, V:Parcelable> LazyGridScope.renderItems(
            adapter: LazyAdapter<K, V>,
            state: MutableState<State<K, V>>,
            scope: CoroutineScope,
            content: @Composable (V?) -> Unit
        ) {
            return this.items(
                count = if (state.value.isEndFound)
                    state.value.idxLastDiscovered + 1
                else 0x0CCC_CCCC,
            ) { idx ->
                content(
                    adapter.getItem(
                        idx,
                        state,
                        scope
                    )
                )
            }
        }
    }
}
