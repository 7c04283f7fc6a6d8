/*
 * Saves resume points in the "watch_progress" preferences file as one JSON list for series and one
 * for movies. Each save loads the list, drops the old entry for the same title and puts the new
 * entry in front, so both lists run from newest to oldest. Series are matched by titulo_latino and
 * movies by cve.
 */
package com.zalvatro.btv12.utils

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.zalvatro.btv12.data.model.Movie
import com.zalvatro.btv12.data.model.Series

data class SeriesProgress(
    val currentSeason: Int,
    val currentEpisode: Int,
    val currentPosition: Long,
    val episodeDuration: Long
)

/**
 * Progreso de reproducción guardado en SharedPreferences. Cada lista va de la más reciente a la
 * más antigua: guardar de nuevo un título lo pasa al frente.
 */
object WatchProgressManager {
    /**
     * Gson maps JSON to fields by name, so renaming a field of these entries leaves values saved
     * earlier without it.
     */
    private val movieType = object : TypeToken<List<MovieEntry>>() {}
    private val seriesType = object : TypeToken<List<SeriesEntry>>() {}

    private data class SeriesEntry(val progress: SeriesProgress, val series: Series)
    private data class MovieEntry(val movie: Movie, val position: Long, val duration: Long)

    fun getSeriesProgress(context: Context, titulo: String): SeriesProgress? =
        load(context, "series", seriesType).firstOrNull { it.series.titulo_latino == titulo }?.progress

    fun saveSeriesWatchProgress(context: Context, series: Series, season: Int, episode: Int, position: Long, duration: Long) =
        save(context, "series", listOf(SeriesEntry(SeriesProgress(season, episode, position, duration), series)) +
                load(context, "series", seriesType).filter { it.series.titulo_latino != series.titulo_latino })

    fun getContinueWatchingSeriesWithEpisodes(context: Context): List<Pair<SeriesProgress, Series>> =
        load(context, "series", seriesType).map { it.progress to it.series }

    fun saveMovieProgress(context: Context, movie: Movie, position: Long, duration: Long) =
        save(context, "movies", listOf(MovieEntry(movie, position, duration)) +
                load(context, "movies", movieType).filter { it.movie.cve != movie.cve })

    fun getContinueWatchingMovies(context: Context): List<Movie> =
        load(context, "movies", movieType).map { it.movie }

    private fun <T> load(context: Context, key: String, type: TypeToken<List<T>>): List<T> =
        JsonListPrefs.load(context, "watch_progress", key, type)

    private fun save(context: Context, key: String, list: List<Any>) = JsonListPrefs.save(context, "watch_progress", key, list)
}
