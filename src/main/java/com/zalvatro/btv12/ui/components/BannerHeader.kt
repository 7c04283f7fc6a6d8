/*
 * Draws the app's top bar. BannerBar paints a 60 dp strip with a horizontal gradient, stretches
 * the banner drawable over it and places the caller's content in a vertically centred row on top.
 * BannerHeader fills that row with a single bold white title.
 */
package com.zalvatro.btv12.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvatro.btv12.R

// Barra superior con banner y título (sin flecha de volver)
@Composable
fun BannerHeader(title: String) {
    BannerBar {
        // maxLines = 1 keeps a long title on a single line.
        Text(
            text = title,
            color = Color.White,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

// Barra de 60 dp con degradado y la imagen del banner; su contenido va en fila sobre la imagen
@Composable
fun BannerBar(content: @Composable RowScope.() -> Unit) {
    // The Box stacks its children in order: gradient background first, then the image, then the
    // row.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(
                Brush.horizontalGradient(
                    listOf(Color(0xFF1B4965), Color(0xFF2C5F7D), Color(0xFF3A6F8F), Color(0xFF2C5F7D), Color(0xFF1B4965))
                )
            )
    ) {
        // FillBounds stretches the image to the exact size of the bar without keeping its aspect
        // ratio; the gradient shows only where the image is transparent.
        Image(
            painter = painterResource(id = R.drawable.banner),
            contentDescription = "Banner",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )
        // Coming after the Image in the Box, the row is drawn above it, inset by 20 dp on each
        // side.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content
        )
    }
}
