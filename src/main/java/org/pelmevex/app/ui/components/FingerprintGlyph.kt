package org.pelmevex.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** A 20dp fingerprint mark: four concentric arcs open at the bottom. */
@Composable
fun FingerprintGlyph(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier.size(20.dp)) {
        val side = size.minDimension
        val stroke = Stroke(width = side * 0.07f, cap = StrokeCap.Round)
        for (i in 0..3) {
            // Outer radius 0.45 plus half the stroke stays inside the box.
            val r = side * (0.12f + 0.11f * i)
            drawArc(
                color, startAngle = 150f, sweepAngle = 240f, useCenter = false,
                topLeft = Offset(center.x - r, center.y - r), size = Size(2 * r, 2 * r), style = stroke,
            )
        }
    }
}
