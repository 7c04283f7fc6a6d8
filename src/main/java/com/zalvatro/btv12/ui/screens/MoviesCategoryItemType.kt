/*
 * Reports a null content type for each category row; out-of-range indexes still throw.
 */
package com.zalvatro.btv12.ui.screens

import com.zalvatro.btv12.data.model.MovieCategory

class MoviesCategoryItemType(
    private val items: List<MovieCategory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
