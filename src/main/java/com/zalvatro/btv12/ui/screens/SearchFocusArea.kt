/*
 * Names two search-screen areas, the keyboard and the movies.
 */
package com.zalvatro.btv12.ui.screens

enum class SearchFocusArea {
    KEYBOARD, MOVIES
}
