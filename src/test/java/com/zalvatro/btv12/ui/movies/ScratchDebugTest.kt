package com.zalvatro.btv12.ui.movies

import android.app.Application
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalvatro.btv12.launchWith
import com.zalvatro.btv12.texts
import com.zalvatro.btv12.idle
import com.zalvatro.btv12.ui.viewmodel.MoviesViewModel
import com.zalvatro.btv12.ui.viewmodel.MoviesViewModelFactory
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScratchDebugTest {
    @Test
    fun debug() {
        val a = launchWith {
            val c = LocalContext.current
            val m: MoviesViewModel = viewModel(factory = MoviesViewModelFactory(c.applicationContext as Application, null))
            Text("L=${m.isLoading.collectAsState().value} C=${m.categories.collectAsState().value.size} E=${m.error.collectAsState().value}")
            com.zalvatro.btv12.ui.screens.MoviesScreen(onBack = {})
        }
        repeat(20) { idle(a, 3); Thread.sleep(200); println(texts(a)) }
    }
}
