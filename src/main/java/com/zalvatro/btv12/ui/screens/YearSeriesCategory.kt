package com.zalvatro.btv12.ui.screens

import com.zalvatro.btv12.data.model.Series

/**
 * Series grouped under one year, which is kept as a String label.
 */
data class YearSeriesCategory(val year: String, val series: List<Series>)
