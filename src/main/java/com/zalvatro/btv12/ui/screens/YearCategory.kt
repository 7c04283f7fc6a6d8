/*
 * Groups a list of movies under a year label, kept as a String.
 */
package com.zalvatro.btv12.ui.screens

import com.zalvatro.btv12.data.model.Movie

data class YearCategory(val year: String, val movies: List<Movie>)
