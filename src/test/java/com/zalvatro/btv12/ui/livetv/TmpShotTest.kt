package com.zalvatro.btv12.ui.livetv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import com.zalvatro.btv12.*
import com.zalvatro.btv12.ui.screens.LiveTVScreen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TmpShotTest {
    @Test
    fun shot() {
        val a = launchWith { LiveTVScreen(4, onBack = {}) }
        waitUntil(a) { hasText(a, "Canal 24 Noticias") }
        pressKey(a, KeyEvent.KEYCODE_DPAD_DOWN); pressKey(a, KeyEvent.KEYCODE_DPAD_DOWN)
        fun save(n: String) { val v = a.window.decorView; val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888); v.draw(Canvas(b)); File("/tmp/livetv-$n.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        save("mini")
        pressKey(a, KeyEvent.KEYCODE_DPAD_UP); pressKey(a, KeyEvent.KEYCODE_DPAD_UP); pressKey(a, KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil(a) { hasText(a, "Reconectando") }
        save("full")
    }
}
