/*
 * Entry activity: on creation it gives its whole window to the Compose MainScreen and keeps no
 * state of its own.
 */
package com.zalvatro.btv12

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.zalvatro.btv12.ui.screens.MainScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MainScreen() }
    }
}
