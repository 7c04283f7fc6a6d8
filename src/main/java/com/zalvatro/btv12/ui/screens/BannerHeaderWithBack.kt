/*
 * Draws a single-row header inside BannerBar: a white 32 dp back arrow that runs onBackClick when
 * tapped, a 16 dp gap, then the title in bold white 24 sp text.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvatro.btv12.ui.components.BannerBar

// Barra superior con banner, flecha de volver y título
@Composable
fun BannerHeaderWithBack(title: String, onBackClick: () -> Unit) {
    BannerBar {
        // Only the arrow takes clicks, so the touch target is the 32 dp icon and not the whole bar
        // or the title.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Volver",
            modifier = Modifier
                .size(32.dp)
                .clickable(onClick = onBackClick),
            tint = Color.White
        )
        Spacer(modifier = Modifier.width(16.dp))
        // maxLines = 1 keeps a long title on one line instead of letting it grow the bar's height.
        Text(
            text = title,
            color = Color.White,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}
