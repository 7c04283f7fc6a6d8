package com.zalvatro.btv12.data.repository

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalvatro.btv12.data.model.EpisodesResponse
import com.zalvatro.btv12.data.model.LiveTVResponse
import com.zalvatro.btv12.data.model.Section
import com.zalvatro.btv12.data.model.SeriesCategory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.lang.reflect.Type
import java.net.URLEncoder

/**
 * Sections, the series catalogue, a series' episodes and a live-TV listing, straight from the
 * server. Every call throws when the server can't be reached or answers with an error.
 */
class CatalogRepository(private val context: Context) {

    private val gson = Gson()

    suspend fun getSections(): List<Section> =
        load("sections.php", object : TypeToken<List<Section>>() {}.type)

    suspend fun getSeries(): List<SeriesCategory> =
        load("series.php", object : TypeToken<List<SeriesCategory>>() {}.type)

    suspend fun getEpisodes(seriesCve: String): EpisodesResponse =
        load("episodes.php?cve=" + URLEncoder.encode(seriesCve, "UTF-8"), EpisodesResponse::class.java)

    suspend fun getLiveTV(tipo: Int): LiveTVResponse =
        load("livetv.php?tipo=$tipo", LiveTVResponse::class.java)

    private suspend fun <T> load(path: String, type: Type): T = withContext(Dispatchers.IO) {
        gson.fromJson<T>(ApiClient.get(context, path), type)
    }
}
