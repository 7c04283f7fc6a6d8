/*
 * Returns a null content type for each option row; bad indexes throw.
 */
package com.zalvatro.btv12.ui.screens

class MoviesStringItemType(
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
