/*
 * Draws one main-menu section as a rounded box with its name in bold. The caller decides which
 * card is selected and receives the Section back when it is clicked.
 */
package com.zalvatro.btv12.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalvatro.btv12.data.model.Section

// Tarjeta de una sección del menú principal; mismos colores que la cuadrícula de MainScreen
@Composable
fun SectionCard(section: Section, isSelected: Boolean, onClick: (Section) -> Unit) {
    Box(
        modifier = Modifier
            .clickable { onClick(section) }
            .background(
                color = if (isSelected) Color(0xFFf489bd) else Color(0xFFf9ced0),
                shape = RoundedCornerShape(8.dp)
            )
            .border(
                width = if (isSelected) 3.dp else 0.dp,
                color = Color(0xFF2145fd),
                shape = RoundedCornerShape(8.dp)
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = section.name,
            fontWeight = FontWeight.Bold
        )
    }
}
