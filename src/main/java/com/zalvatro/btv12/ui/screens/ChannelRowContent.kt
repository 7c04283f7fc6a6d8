/*
 * Draws one row of a lazy channel list: the channel name, a thin separator, then up to four
 * programme blocks from the channel's EPG timeline, or one fallback block with the current
 * programme text. The class holds the channel list and shared MutableState holders. invoke reads
 * those holders during composition to decide whether this row is highlighted, so a change to them
 * recomposes the rows that read them. The click handler is built from the same holders, so the row
 * and its click action share one navigation and selection state.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvatro.btv12.data.model.LiveTVChannel

/**
 * Contenido de cada fila de canal.
 */
class ChannelRowContent(
    private val items: List<LiveTVChannel>,
    private val channelRowHeight: Dp,
    private val isNavigating: MutableState<Boolean>,
    private val previewChannelIndex: MutableState<Int>,
    private val selectedChannelIndex: MutableState<Int>,
    private val autoExpandTimer: MutableState<Long>,
    private val channelNameWidth: Dp,
    private val smallFontSize: TextUnit
) {
    /**
     * Called from a lazy list's item content as invoke(this, index); the receiver scope arrives
     * as the first parameter.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws when index is outside items, so the caller must pass only indices
        // below items.size.
        val channel = items[index]
        // While isNavigating is true the highlight follows previewChannelIndex; otherwise it
        // follows selectedChannelIndex. For example, navigating with preview 3 and selected 1
        // highlights row 3 and not row 1.
        val isSelected = if (isNavigating.value) {
            index == previewChannelIndex.value
        } else {
            index == selectedChannelIndex.value
        }

        // Fila principal
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(channelRowHeight)
                .background(
                    when {
                        // The navigating case must come before the plain isSelected branch, or the
                        // blue background would never be reached. The three states are blue while
                        // navigating, white when merely selected, and black for all other rows.
                        isSelected && isNavigating.value -> Color(0xFF1565C0)
                        isSelected -> Color.White
                        else -> Color.Black
                    }
                )
                .border(0.5.dp, Color(0xFF2A2A2A))
                .clickable(
                    // remember evita recrear la lambda en cada recomposición
                    onClick = remember(index) {
                        // The remember key is index alone, so the same action instance is reused
                        // across recompositions until this slot's index changes. It is handed the
                        // state holders themselves rather than their current values.
                        ChannelClickAction(
                            index,
                            previewChannelIndex,
                            selectedChannelIndex,
                            isNavigating,
                            autoExpandTimer
                        )
                    }
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // The name takes a fixed width of channelNameWidth minus 4.dp. The 1.dp separator
            // spans 60% of the row height. The EPG area takes all remaining width through
            // weight(1f).
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 2.dp, vertical = 0.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Nombre del canal
                Text(
                    text = channel.nombre,
                    color = when {
                        // Text colours follow the background chosen above: white on blue, dark
                        // grey on white, and mid grey on black, so the name stays readable in each
                        // state.
                        isSelected && isNavigating.value -> Color.White
                        isSelected -> Color(0xFF444444)
                        else -> Color(0xFF666666)
                    },
                    fontSize = smallFontSize,
                    fontWeight = FontWeight.Normal,
                    modifier = Modifier.width(channelNameWidth - 4.dp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                // Separador
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .fillMaxHeight(0.6f)
                        .background(
                            if (isSelected) Color(0xFF666666) else Color(0xFF333333)
                        )
                )

                // Programas EPG
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .padding(horizontal = 2.dp, vertical = 0.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // timeline is null both when epg is null and when timeline itself is null.
                    val timeline = channel.epg?.timeline
                    // isNullOrEmpty sends null and empty lists to the fallback block. Its contract
                    // smart-casts timeline to non-null inside this branch.
                    if (!timeline.isNullOrEmpty()) {
                        // Only the first four programmes are drawn, and each has weight(1f), so
                        // they split the width equally; two programmes get half each. The font is
                        // passed as a plain Float one less than smallFontSize, so 10.sp becomes
                        // 9f.
                        timeline.take(4).forEach { program ->
                            ProgramBlock(
                                program = program,
                                isSelected = isSelected,
                                modifier = Modifier.weight(1f),
                                fontSize = smallFontSize.value - 1f
                            )
                        }
                    } else {
                        // Sin programas EPG
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .padding(1.dp)
                                .background(
                                    if (isSelected) Color(0xFF1976D2) else Color(0xFF333333),
                                    RoundedCornerShape(2.dp)
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            // The fallback shows getSafeCurrentProgram() in white, one sp smaller
                            // than smallFontSize (10.sp gives 9.sp). Its box turns blue when the
                            // row is selected.
                            Text(
                                text = channel.getSafeCurrentProgram(),
                                color = Color.White,
                                fontSize = (smallFontSize.value - 1f).sp,
                                modifier = Modifier.padding(horizontal = 2.dp, vertical = 0.dp),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }
}
