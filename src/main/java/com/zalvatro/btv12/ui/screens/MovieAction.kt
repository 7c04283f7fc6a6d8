package com.zalvatro.btv12.ui.screens

// Enum para acciones
enum class MovieAction {
    /**
     * The key handler treats these as a 2x2 grid: PLAY and ADD_TO_FAVORITES on top, DOWNLOAD and
     * MORE_FOR_YOU below.
     */
    PLAY,
    ADD_TO_FAVORITES,
    DOWNLOAD,
    MORE_FOR_YOU
}
