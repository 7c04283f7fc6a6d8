/*
 * Adapts an (index, item) key function to index-only lookup by fetching the category there.
 */
package com.zalvatro.btv12.ui.screens

import com.zalvatro.btv12.data.model.MovieCategory

class MoviesCategoryItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<MovieCategory>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
