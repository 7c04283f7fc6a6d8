/*
 * Adapts a key function that takes index and item into the grid's index-only key callback by
 * fetching items[index].
 */
package com.zalvatro.btv12.ui.screens

import com.zalvatro.btv12.data.model.Movie

internal class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Movie>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
