/*
 * Loads the series catalogue once, when the view model is created, and hands it to the UI as three
 * state flows: the categories, a loading flag and an error message. The load runs in
 * viewModelScope, so it stops when the view model is cleared. A successful call fills the
 * categories, a failed one fills the error, and the loading flag is set back to false either way.
 */
package com.zalvatro.btv12.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalvatro.btv12.data.model.SeriesCategory
import com.zalvatro.btv12.data.repository.CatalogRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SeriesViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Built from the application context, so the repository holds no activity.
     */
    private val repository = CatalogRepository(application.applicationContext)

    // Estados
    private val _categories = MutableStateFlow<List<SeriesCategory>>(emptyList())
    val categories: StateFlow<List<SeriesCategory>> = _categories

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    init {
        // The only call to loadSeries; nothing public starts a reload.
        loadSeries()
    }

    private fun loadSeries() {
        viewModelScope.launch {
            try {
                _isLoading.value = true
                // Clears the error left by any earlier failure before the new request.
                _error.value = null

                val series = repository.getSeries()
                _categories.value = series

                Log.d("SeriesViewModel", "Series loaded: ${series.size} categories")
            } catch (e: Exception) {
                // The categories keep their earlier value, which is empty on the first load. If
                // the exception has no message, the error stays null.
                _error.value = e.message
                Log.e("SeriesViewModel", "Error loading series: ${e.message}", e)
            } finally {
                // Runs on success and on failure, so the spinner never stays on.
                _isLoading.value = false
            }
        }
    }
}
