/*
 * Keeps favourite movies and favourite series as two JSON lists, under the keys "movies" and
 * "series" of the "favorites" preferences file, and reads and writes them through JsonListPrefs.
 * Every change reads the whole list, edits it in memory and writes it all back. Entries are
 * matched only by cve.
 */
package com.zalvatro.btv12.utils

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.zalvatro.btv12.data.model.Movie
import com.zalvatro.btv12.data.model.Series

/**
 * Películas y series favoritas, guardadas como JSON en SharedPreferences y identificadas por cve.
 */
object FavoritesManager {

    /**
     * The anonymous TypeToken subclass keeps the element type at runtime, so Gson builds Movie
     * objects instead of generic maps.
     */
    fun getFavoriteMovies(context: Context): List<Movie> = load(context, "movies", object : TypeToken<List<Movie>>() {})

    fun getFavoriteSeries(context: Context): List<Series> = load(context, "series", object : TypeToken<List<Series>>() {})

    fun isMovieFavorite(context: Context, movie: Movie) = getFavoriteMovies(context).any { it.cve == movie.cve }

    fun addMovieToFavorites(context: Context, movie: Movie) =
        save(context, "movies", getFavoriteMovies(context).filter { it.cve != movie.cve } + movie)

    fun removeMovieFromFavorites(context: Context, movie: Movie) =
        save(context, "movies", getFavoriteMovies(context).filter { it.cve != movie.cve })

    fun isSeriesFavorite(context: Context, series: Series) = getFavoriteSeries(context).any { it.cve == series.cve }

    fun addSeriesToFavorites(context: Context, series: Series) =
        save(context, "series", getFavoriteSeries(context).filter { it.cve != series.cve } + series)

    fun removeSeriesFromFavorites(context: Context, series: Series) =
        save(context, "series", getFavoriteSeries(context).filter { it.cve != series.cve })

    private fun <T> load(context: Context, key: String, type: TypeToken<List<T>>): List<T> =
        JsonListPrefs.load(context, "favorites", key, type)

    private fun save(context: Context, key: String, list: List<Any>) = JsonListPrefs.save(context, "favorites", key, list)
}
