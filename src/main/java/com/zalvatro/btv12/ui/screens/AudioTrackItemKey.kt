package com.zalvatro.btv12.ui.screens

/** Key lambda for audio track items. */
class AudioTrackItemKey(

    private val key: (index: Int, item: Pair<Int, String>) -> Any,

    private val items: List<Pair<Int, String>>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when i is outside items.
     */
    override fun invoke(i: Int) = key(i, items[i])
}
