/*
 * Two menu tab values: audio and subtitles.
 */
package com.zalvatro.btv12.ui.screens

enum class MenuTab {
    AUDIO,
    SUBTITLES
}
