/*
 * Gives every grid index a null content type, but the list lookup still fails for an out-of-range
 * index.
 */
package com.zalvatro.btv12.ui.screens

internal class MainScreenIndexedContentType(
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
