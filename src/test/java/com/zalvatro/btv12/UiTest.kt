package com.zalvatro.btv12

import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycleApplication
import org.robolectric.android.controller.ActivityController
import stubs.StubServer
import java.lang.reflect.Method
import java.time.Duration

private var running: ActivityController<MainActivity>? = null

/**
 * Starts the stub server and MainActivity, as the app starts on a device. The activity an earlier
 * test started is destroyed first, so its screen's effects stop. [touch] starts it in touch mode,
 * as on a phone, where nothing hands focus back by itself; else as with a remote.
 */
fun launchApp(touch: Boolean = false): MainActivity {
    StubServer.start()
    finishRunning()
    InstrumentationRegistry.getInstrumentation().setInTouchMode(touch)
    running = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = running!!.get()
    idle(activity)
    return activity
}

/**
 * Ends the screen a test started, so its effects and timers stop, destroys its activity and runs
 * what the main looper still holds. Robolectric drops that queue between tests, and Compose's one
 * UI dispatcher per JVM never runs again once a message of its own is dropped, so no later test
 * would recompose.
 */
fun finishRunning() {
    running?.let {
        it.get().setContent {}
        idle(it.get())
        runCatching { it.pause().stop().destroy() }
    }
    running = null
    shadowOf(Looper.getMainLooper()).idle()
}

/** The tests' application (robolectric.properties): each test ends through [finishRunning]. */
class UiTestApplication : Application(), TestLifecycleApplication {
    override fun beforeTest(method: Method) {}
    override fun prepareTest(test: Any) {}
    override fun afterTest(method: Method) = finishRunning()
}

/** MainActivity with its content replaced: starts a screen behind the licence gate. */
fun launchWith(touch: Boolean = false, content: @Composable () -> Unit): MainActivity {
    val activity = launchApp(touch)
    activity.setContent(content = content)
    idle(activity)
    return activity
}

/** Lets a few frames run on the main looper, measuring and laying out each Compose window. */
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
fun idle(activity: MainActivity, frames: Int = 5) {
    repeat(frames) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        rootViews(activity).flatMap { composeRoots(it) }.forEach { it.measureAndLayoutForTest() }
    }
}

/** Polls frames (and real time, for work on Dispatchers.IO) until the condition holds. */
fun waitUntil(activity: MainActivity, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle(activity, 2)
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("Timed out; screen shows: ${texts(activity)}")
        Thread.sleep(20)
    }
}

@Suppress("UNCHECKED_CAST")
private fun rootViews(activity: MainActivity): List<View> = try {
    val global = Class.forName("android.view.WindowManagerGlobal")
    val instance = global.getMethod("getInstance").invoke(null)
    val field = global.getDeclaredField("mViews").apply { isAccessible = true }
    (field.get(instance) as List<View>).filter { it.isAttachedToWindow }.ifEmpty { listOf(activity.window.decorView) }
} catch (e: ReflectiveOperationException) {
    listOf(activity.window.decorView)
}

private fun composeRoots(view: View): List<ViewRootForTest> = when {
    view is ViewRootForTest -> listOf(view)
    view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
    else -> emptyList()
}

private fun allNodes(activity: MainActivity): List<SemanticsNode> {
    fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { walk(it) }
    return rootViews(activity).flatMap { composeRoots(it) }
        .flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
}

private fun nodeText(node: SemanticsNode): String? =
    node.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

/** Every text shown on screen (the topmost window last). */
fun texts(activity: MainActivity): List<String> = allNodes(activity).mapNotNull { nodeText(it) }

fun hasText(activity: MainActivity, text: String): Boolean = texts(activity).any { it.contains(text) }

/** The nearest clickable ancestor of the first node whose text contains [text]. */
private fun clickableHolding(activity: MainActivity, text: String): SemanticsNode {
    var node: SemanticsNode? = allNodes(activity).firstOrNull { nodeText(it)?.contains(text) == true }
        ?: throw AssertionError("No text '$text' in ${texts(activity)}")
    while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
    return checkNotNull(node) { "Nothing clickable holds '$text'" }
}

fun clickText(activity: MainActivity, text: String) {
    clickableHolding(activity, text).config[SemanticsActions.OnClick].action!!()
    idle(activity)
}

/** The width in dp of the clickable that holds [text]. */
fun clickableWidthDp(activity: MainActivity, text: String): Float =
    clickableHolding(activity, text).size.width / activity.resources.displayMetrics.density

/** Sends a key press (down and up) to the topmost window, as a remote does. */
fun pressKey(activity: MainActivity, keyCode: Int) {
    val root = rootViews(activity).last()
    root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    idle(activity)
}
