package com.zalvatro.btv12.ui.screens

import kotlin.jvm.internal.Lambda

// Default content type for an indexed item: reads the item at the index, yields no type.
class ItemIndexedLambda(private val items: List<*>) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Read kept for its bounds check; an out-of-range index throws.
        items[index]
        return null
    }
}
