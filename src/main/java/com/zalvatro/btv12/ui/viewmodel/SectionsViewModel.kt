/*
 * Loads the catalogue's sections once, when the view model is created, and publishes them with
 * loading and error flags as read-only StateFlows for the UI to collect.
 */
package com.zalvatro.btv12.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalvatro.btv12.data.model.Section
import com.zalvatro.btv12.data.repository.CatalogRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SectionsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = CatalogRepository(application.applicationContext)

    // Estados
    private val _sections = MutableStateFlow<List<Section>>(emptyList())
    val sections: StateFlow<List<Section>> = _sections

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    init {
        loadSections()
    }

    private fun loadSections() {
        // Runs in viewModelScope, so the load is cancelled if the view model is cleared before it
        // finishes.
        viewModelScope.launch {
            try {
                _isLoading.value = true
                _error.value = null

                val sections = repository.getSections()
                _sections.value = sections

                Log.d("SectionsViewModel", "Sections loaded: ${sections.size}")
            } catch (e: Exception) {
                // On failure the sections keep their previous value, the empty list, and only the
                // message is published.
                _error.value = e.message
                Log.e("SectionsViewModel", "Error loading sections: ${e.message}", e)
            } finally {
                // Cleared in finally, so the flag drops after success and failure alike.
                _isLoading.value = false
            }
        }
    }
}
