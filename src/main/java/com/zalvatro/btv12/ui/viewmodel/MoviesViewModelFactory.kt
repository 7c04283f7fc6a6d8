/*
 * Lets callers build a MoviesViewModel with a chosen apiPath, which default ViewModel creation
 * cannot pass.
 */
package com.zalvatro.btv12.ui.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class MoviesViewModelFactory(
    private val application: Application,
    private val apiPath: String? = null // Parámetro para API específica
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts MoviesViewModel or its supertypes. Any other class throws.
        if (modelClass.isAssignableFrom(MoviesViewModel::class.java)) {
            return MoviesViewModel(application, apiPath) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
