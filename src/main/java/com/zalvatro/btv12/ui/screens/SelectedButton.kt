package com.zalvatro.btv12.ui.screens

/**
 * Buttons of the main screen's top bar.
 */
enum class SelectedButton {
    DESCARGAS,
    SETTINGS
}
