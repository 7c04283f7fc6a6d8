/*
 * Draws one programme as a two-line cell for an EPG timeline row, leaving its width and placement
 * to the modifier that the caller passes.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvatro.btv12.data.model.TimelineItem

/**
 * One programme of a channel's EPG timeline: its title and "hora_inicio - hora_fin".
 */
@Composable
fun ProgramBlock(program: TimelineItem, isSelected: Boolean, modifier: Modifier, fontSize: Float) {
    // The caller's modifier is applied first. The outer 1dp padding leaves a gap between
    // neighbouring blocks, the fill sits inside it, and the 2dp horizontal padding keeps the text
    // off the fill's edges.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .padding(1.dp)
            .background(
                if (isSelected) Color(0xFF1976D2) else Color(0xFF333333),
                RoundedCornerShape(2.dp)
            )
            .padding(horizontal = 2.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = program.titulo,
            color = Color.White,
            fontSize = fontSize.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The time range is 2sp smaller than the title, so a fontSize of 14 gives 12sp.
        Text(
            text = "${program.hora_inicio} - ${program.hora_fin}",
            color = Color(0xFFAAAAAA),
            fontSize = (fontSize - 2f).sp,
            maxLines = 1
        )
    }
}
