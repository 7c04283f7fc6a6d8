package com.zalvatro.btv12.ui.movies

import com.zalvatro.btv12.launchWith
import com.zalvatro.btv12.texts
import com.zalvatro.btv12.idle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScratchDebugTest {
    @Test
    fun debug() {
        val a = launchWith { com.zalvatro.btv12.ui.screens.MoviesScreen(onBack = {}) }
        repeat(30) { idle(a, 2); Thread.sleep(100); val m = androidx.lifecycle.ViewModelProvider(a)[com.zalvatro.btv12.ui.viewmodel.MoviesViewModel::class.java]; println("" + m.isLoading.value + m.categories.value.size + texts(a)) }
    }
}
