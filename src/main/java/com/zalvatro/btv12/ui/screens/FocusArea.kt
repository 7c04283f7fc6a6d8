/*
 * Two focus targets, BUTTONS and SECTIONS, declared as enum constants.
 */
package com.zalvatro.btv12.ui.screens

enum class FocusArea {
    BUTTONS,
    SECTIONS
}
