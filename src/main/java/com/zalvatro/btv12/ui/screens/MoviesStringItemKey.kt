package com.zalvatro.btv12.ui.screens

/**
 * Clave de item para la lista de opciones fijas (strings).
 */
class MoviesStringItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException for an index outside items; the key receives both the index
     * and the string.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
