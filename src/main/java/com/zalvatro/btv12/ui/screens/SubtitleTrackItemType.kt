package com.zalvatro.btv12.ui.screens

/** Type lambda for subtitle track items. */
class SubtitleTrackItemType(
    private val items: List<Pair<Int, String>>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Out-of-range i throws here; every row shares the null content type.
        items[i]
        return null
    }
}
