package com.zalvatro.btv12.ui.settings

import androidx.compose.material3.Text
import com.zalvatro.btv12.launchWith
import com.zalvatro.btv12.texts
import com.zalvatro.btv12.idle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TmpDebugTest {
    @Test
    fun t() {
        val a = launchWith { com.zalvatro.btv12.ui.screens.SettingsScreen(onBackClick = {}) }
        println("TEXTS1 " + texts(a))
        idle(a, 50)
        println("TEXTS2 " + texts(a))
    }
}
