/*
 * Serves the movie categories from a SharedPreferences cache holding the last raw movies.php JSON
 * and the time it was fetched. getMovies parses the cache when it exists and otherwise calls
 * fetch. forceUpdate always fetches. clearCache empties both keys, so the next getMovies downloads
 * again.
 */
package com.zalvatro.btv12.data.repository

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalvatro.btv12.data.model.MovieCategory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The standard catalogue (movies.php) is kept in a cache with the time it was fetched; a
 * section's own list (getMoviesDirect) is always fetched and never cached.
 */
class MoviesRepository(private val context: Context) {

    private val prefs = context.getSharedPreferences("movies_cache", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val listType = object : TypeToken<List<MovieCategory>>() {}.type

    suspend fun getMovies(): List<MovieCategory> = withContext(Dispatchers.IO) {
        val cached = prefs.getString(KEY_JSON, null)
        // The cache never expires here; its age is only reported through getLastUpdateTime.
        if (cached != null) parse(cached) else fetch()
    }

    suspend fun forceUpdate(): List<MovieCategory> = withContext(Dispatchers.IO) {
        fetch()
    }

    suspend fun getMoviesDirect(path: String): List<MovieCategory> = withContext(Dispatchers.IO) {
        // Any path the caller gives is fetched and parsed but leaves both cache keys untouched.
        parse(ApiClient.get(context, path))
    }

    suspend fun clearCache(): Unit = withContext(Dispatchers.IO) {
        prefs.edit().clear().apply()
    }

    fun getLastUpdateTime(): Long? =
        if (prefs.contains(KEY_TIME)) prefs.getLong(KEY_TIME, 0L) else null

    private fun fetch(): List<MovieCategory> {
        val json = ApiClient.get(context, STANDARD_PATH)
        // The JSON is parsed before it is stored, so a body that Gson cannot parse throws and is
        // not cached.
        val movies = parse(json)
        prefs.edit()
            .putString(KEY_JSON, json)
            .putLong(KEY_TIME, System.currentTimeMillis())
            .apply()
        return movies
    }

    private fun parse(json: String): List<MovieCategory> = gson.fromJson(json, listType)

    private companion object {
        const val STANDARD_PATH = "movies.php"
        const val KEY_JSON = "movies_json"
        const val KEY_TIME = "movies_time"
    }
}
