package com.zalvatro.btv12.ui.screens

import com.zalvatro.btv12.data.model.Series

/**
 * Series grouped under one initial ("0-9" or a letter A-Z).
 */
data class AlphabeticalSeriesCategory(val letter: String, val series: List<Series>)
