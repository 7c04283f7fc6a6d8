package com.zalvatro.btv12.ui.screens

import com.zalvatro.btv12.data.model.Movie

/**
 * Returning null gives every cell the same content type for reuse.
 */
internal class IndexedItemContentType(
    private val items: List<Movie>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read, but no content type is set
        items[index]
        return null
    }
}
