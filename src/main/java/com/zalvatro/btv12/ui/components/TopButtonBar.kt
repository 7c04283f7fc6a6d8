/*
 * Draws a full-width grey strip with a downloads button and a settings button aligned to the
 * right, and highlights the one that matches the given selection. TopButtonBar uses the screen
 * width and the device's TV features to decide on compact mode. It passes that flag, plus each
 * button's colors, callback and selected state, to SelectableButton. SelectableButton turns the
 * flag into sizes and the selected state into a blue shadow and border. A null selection leaves
 * both buttons unselected.
 */
package com.zalvatro.btv12.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvatro.btv12.ui.screens.SelectedButton

@Composable
fun TopButtonBar(
    button: SelectedButton?,
    onDownloadsClick: () -> Unit,
    onSettingsClick: () -> Unit
) {
    val config = LocalConfiguration.current
    val context = LocalContext.current
    // Width is in dp, so a 411 dp phone is compact and a 1280 dp tablet is not.
    val screenWidth = config.screenWidthDp

    // Treat the device as a TV if it reports leanback or television support.
    val isTv = context.packageManager.hasSystemFeature("android.software.leanback") || 
               context.packageManager.hasSystemFeature("android.hardware.type.television")

    // It's compact only if it's not a TV AND the screen is small.
    val compactMode = screenWidth <= 850 && !isTv

    // Compact mode trims the strip's vertical padding from 3 to 2 dp and halves the right inset
    // from 70 to 35 dp.
    val barHeight = if (compactMode) 2.dp else 3.dp
    val rightInset = if (compactMode) 35.dp else 70.dp

    // Padding comes after background, so the inset area stays grey, and Arrangement.End pushes the
    // buttons against that inset.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xffE8E8E8))
            .padding(top = barHeight, bottom = barHeight, start = 0.dp, end = rightInset),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            SelectableButton(
                text = "Descargas ⬇",
                selected = button == SelectedButton.DESCARGAS,
                containerColor = Color(0xffCBD5DD),
                contentColor = Color(0xff4A5562),
                onClick = onDownloadsClick,
                compact = compactMode
            )
            SelectableButton(
                text = "settings ⚙",
                selected = button == SelectedButton.SETTINGS,
                containerColor = Color(0xff7FB3D5),
                contentColor = Color.White,
                onClick = onSettingsClick,
                compact = compactMode
            )
        }
    }
}

@Composable
fun SelectableButton(
    text: String,
    selected: Boolean,
    containerColor: Color,
    contentColor: Color,
    onClick: () -> Unit,
    compact: Boolean = false
) {
    // One shape feeds the shadow, clip and border, so their corners match.
    val shape = RoundedCornerShape(5.dp)
    val h = if (compact) 28.dp else 32.dp
    val fs = if (compact) 11.sp else 12.sp
    val ph = if (compact) 10.dp else 12.dp
    val pv = if (compact) 4.dp else 6.dp

    // Define the shadow modifier based on selection state.
    val shadowModifier = if (selected) {
        Modifier.shadow(
            elevation = 16.dp, shape = shape,
            ambientColor = Color(0xFF0000FF),
            spotColor = Color(0xFF0000FF)
        )
    } else {
        Modifier.shadow(3.dp, shape)
    }

    // The shadow comes before clip so it is not cut off, and clickable sits after clip so the
    // ripple stays rounded. The fixed height minus vertical padding leaves 20 dp for text in both
    // modes: 28 − 8 compact, 32 − 12 normal.
    val finalModifier = Modifier
        .height(h)
        .then(shadowModifier)
        .clip(shape)
        .then(
            if (selected) Modifier.border(4.dp, Color(0xFF0000FF), shape) else Modifier
        )
        .background(containerColor)
        .clickable(onClick = onClick)
        .padding(horizontal = ph, vertical = pv)

    Box(modifier = finalModifier, contentAlignment = Alignment.Center) {
        Text(text, color = contentColor, fontSize = fs, fontWeight = FontWeight.Medium)
    }
}
