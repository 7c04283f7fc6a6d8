package com.zalvatro.btv12.ui.screens

/**
 * Which part of the favorites screen has the remote's focus: the tab row or the poster grid.
 */
enum class FavoritesFocusArea { TABS, GRID }
