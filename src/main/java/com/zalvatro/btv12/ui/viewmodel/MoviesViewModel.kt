/*
 * Holds the movie categories for the UI and loads them in one of two modes fixed at construction:
 * the repository's standard source when apiPath is null, or a direct fetch of apiPath otherwise.
 * Each load, refresh or cache clear runs in viewModelScope and publishes its results through
 * private MutableStateFlows exposed as read-only StateFlows. Because apiPath never changes,
 * forceRefresh and clearCache only act in standard mode, and retry repeats whichever initial load
 * applies. Failures are caught and stored as the exception message rather than thrown.
 */
package com.zalvatro.btv12.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalvatro.btv12.data.model.MovieCategory
import com.zalvatro.btv12.data.repository.MoviesRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MoviesViewModel(
    application: Application,
    private val apiPath: String? = null // Parámetro para especificar la API
) : AndroidViewModel(application) {

    /**
     * Built from the application context, which outlives any Activity, so the repository can live
     * as long as the ViewModel.
     */
    private val repository = MoviesRepository(application.applicationContext)

    // Estados
    private val _categories = MutableStateFlow<List<MovieCategory>>(emptyList())
    val categories: StateFlow<List<MovieCategory>> = _categories

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    /**
     * Null means no error. Each load or refresh clears it before fetching.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _lastUpdateTime = MutableStateFlow<Long?>(null)
    /**
     * Only the standard load and forceRefresh set this, and clearCache resets it. In direct mode it
     * stays null.
     */
    val lastUpdateTime: StateFlow<Long?> = _lastUpdateTime

    // Indicador de tipo de carga
    private val _isDirectApi = MutableStateFlow(apiPath != null)
    /**
     * Starts as apiPath != null, and each load writes the same value again because apiPath cannot
     * change.
     */
    val isDirectApi: StateFlow<Boolean> = _isDirectApi

    init {
        _categories.value = emptyList()

        // Cargar según el tipo de API
        if (apiPath != null) {
            Log.d("MoviesViewModel", "Inicializando con API específica: $apiPath")
            loadMoviesDirect(apiPath)
        } else {
            Log.d("MoviesViewModel", "Inicializando con API estándar: movies.php")
            loadMovies()
        }
    }

    /**
     * Sets loading and clears the error before fetching. The update time is read only after
     * getMovies returns, so it matches the data just published. On failure the previous categories
     * stay in place.
     */
    private fun loadMovies() {
        viewModelScope.launch {
            try {
                _isLoading.value = true
                _error.value = null
                _isDirectApi.value = false

                val movies = repository.getMovies() // API estándar movies.php
                _categories.value = movies
                _lastUpdateTime.value = repository.getLastUpdateTime()

                // For each category, the log counts movies whose fecha is non-null and non-empty.
                // For example, 12 movies with 3 blank dates are logged as "12 movies (9 with
                // dates)".
                Log.d("MoviesViewModel", "Movies loaded: ${movies.size} categories")
                // Log para diagnosticar el estado de las películas
                movies.forEachIndexed { index, category ->
                    Log.d(
                        "MoviesViewModel",
                        "Category $index: ${category.nombre} - ${category.contenido.size} movies (${category.contenido.count { it.fecha != null && it.fecha.isNotEmpty() }} with dates)"
                    )
                }
            } catch (e: Exception) {
                // e.message can be null, so an exception without a message leaves error null, the
                // same state as success.
                _error.value = e.message
                Log.e("MoviesViewModel", "Error loading movies: ${e.message}", e)
            } finally {
                // Runs on both success and failure, so the spinner never stays on after an
                // exception.
                _isLoading.value = false
            }
        }
    }

    // Método para cargar películas desde API específica
    private fun loadMoviesDirect(sourcePath: String) {
        // Unlike loadMovies, this never touches lastUpdateTime, which stays at its initial null.
        viewModelScope.launch {
            try {
                _isLoading.value = true
                _error.value = null
                _isDirectApi.value = true

                val movies = repository.getMoviesDirect(sourcePath)
                _categories.value = movies

                Log.d("MoviesViewModel", "Movies Direct loaded: ${movies.size} categories from $sourcePath")
                movies.forEachIndexed { index, category ->
                    Log.d("MoviesViewModel", "Direct Category $index: ${category.nombre} - ${category.contenido.size} movies")
                }
            } catch (e: Exception) {
                _error.value = e.message
                Log.e("MoviesViewModel", "Error loading Movies Direct from $sourcePath: ${e.message}", e)
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Fetches through repository.forceUpdate instead of getMovies and publishes the result and the
     * new update time. In direct mode it only logs a warning.
     */
    fun forceRefresh() {
        // Solo permitir refresh para API estándar
        if (apiPath == null) {
            viewModelScope.launch {
                try {
                    _isLoading.value = true
                    _error.value = null

                    val movies = repository.forceUpdate()
                    _categories.value = movies
                    _lastUpdateTime.value = repository.getLastUpdateTime()

                    Log.d("MoviesViewModel", "Force refresh completed: ${movies.size} categories")
                } catch (e: Exception) {
                    _error.value = e.message
                    Log.e("MoviesViewModel", "Error in force refresh: ${e.message}", e)
                } finally {
                    _isLoading.value = false
                }
            }
        } else {
            Log.w("MoviesViewModel", "Force refresh not available for direct API paths")
        }
    }

    /**
     * Categories and the timestamp are emptied only after repository.clearCache completes. A
     * failure is only logged and does not set isLoading or error.
     */
    fun clearCache() {
        // Solo permitir clear cache para API estándar
        if (apiPath == null) {
            viewModelScope.launch {
                try {
                    repository.clearCache()
                    _categories.value = emptyList()
                    _lastUpdateTime.value = null
                    Log.d("MoviesViewModel", "Cache cleared")
                } catch (e: Exception) {
                    Log.e("MoviesViewModel", "Error clearing cache: ${e.message}", e)
                }
            }
        } else {
            Log.w("MoviesViewModel", "Cache operations not available for direct API paths")
        }
    }

    // Retry considerando el tipo de API
    fun retry() {
        // Re-runs the same load as init, so direct mode can still reload even though forceRefresh
        // refuses it.
        if (apiPath != null) {
            loadMoviesDirect(apiPath)
        } else {
            loadMovies()
        }
    }
}
