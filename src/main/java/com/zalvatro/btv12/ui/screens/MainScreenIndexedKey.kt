/*
 * Turns a key function that takes index and item into the grid's index-only key lambda by looking
 * up the item.
 */
package com.zalvatro.btv12.ui.screens

internal class MainScreenIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
