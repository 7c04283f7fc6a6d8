package com.zalvatro.btv12.ui.screens

// Default content type for an indexed item: reads the item at the index, yields no type.
class ItemIndexedLambda(private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Read kept for its bounds check; an out-of-range index throws.
        items[index]
        return null
    }
}
