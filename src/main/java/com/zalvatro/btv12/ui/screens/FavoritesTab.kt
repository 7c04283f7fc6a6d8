/*
 * Two tabs that choose whether the favorites grid shows movies or series.
 */
package com.zalvatro.btv12.ui.screens

enum class FavoritesTab { MOVIES, SERIES }
