package com.zalvatro.btv12.ui.screens

class MoviesCategoryItemType(
    private val items: List<com.zalvatro.btv12.data.model.MovieCategory>,
) : (Int) -> Any? {
    /**
     * Indexing only enforces the bounds; every category row shares the null content type.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
