package com.zalvatro.btv12.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * A list kept as JSON under one key of a SharedPreferences file; a missing key reads as empty.
 */
internal object JsonListPrefs {
    private val gson = Gson()

    fun <T> load(context: Context, file: String, key: String, type: TypeToken<List<T>>): List<T> =
        context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null)
            ?.let { gson.fromJson(it, type) } ?: emptyList()

    fun save(context: Context, file: String, key: String, list: List<Any>) =
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, gson.toJson(list)).apply()
}
