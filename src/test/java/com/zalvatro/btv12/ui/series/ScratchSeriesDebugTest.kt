package com.zalvatro.btv12.ui.series

import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.view.View
import android.view.ViewGroup
import com.zalvatro.btv12.*
import com.zalvatro.btv12.ui.screens.SeriesScreen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w1280dp-h720dp-land")
class ScratchSeriesDebugTest {
    @Test
    fun dump() {
        val a = launchWith { SeriesScreen(onBackClick = {}) }
        try { waitUntil(a, 5000) { hasText(a, "Comedia") } } catch (e: AssertionError) { println(e.message) }
        println("metrics " + a.resources.displayMetrics + " " + a.resources.configuration)
        fun roots(v: View): List<ViewRootForTest> = if (v is ViewRootForTest) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { roots(v.getChildAt(it)) } else emptyList()
        fun walk(n: SemanticsNode, d: Int) { println("  ".repeat(d) + n.boundsInRoot + " " + n.config.getOrNull(SemanticsProperties.Text)); n.children.forEach { walk(it, d + 1) } }
        roots(a.window.decorView).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode, 0) }
    }
}
