/*
 * Names five player controls: rewind, audio, play/pause, zoom and forward.
 */
package com.zalvatro.btv12.ui.screens

enum class PlayerControl {
    REWIND, AUDIO, PLAY_PAUSE, ZOOM, FORWARD
}
