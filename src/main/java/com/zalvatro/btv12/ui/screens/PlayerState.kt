/*
 * Names five player states: playing, loading, error, offline and reconnecting.
 */
package com.zalvatro.btv12.ui.screens

enum class PlayerState {
    PLAYING, LOADING, ERROR, OFFLINE, RECONNECTING
}
