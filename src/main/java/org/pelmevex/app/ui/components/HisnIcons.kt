package org.pelmevex.app.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * The app's own icons: each one plain solid shape on a 24-unit grid, since no icon library is
 * bundled. Parts are drawn clockwise and holes anticlockwise, so the default non-zero fill joins
 * overlapping parts and cuts the holes.
 */
object HisnIcons {
    // Mirrored in right-to-left layouts, where "back" points right.
    val back = icon("back", mirror = true) { poly(3f, 12f, 11f, 4f, 11f, 9f, 21f, 9f, 21f, 15f, 11f, 15f, 11f, 20f) }
    val check = icon("check") { poly(2f, 13f, 5f, 10f, 9f, 14f, 19f, 4f, 22f, 7f, 9f, 20f) }
    val shield = icon("shield") { poly(12f, 2f, 21f, 5f, 20f, 13f, 12f, 22f, 4f, 13f, 3f, 5f) }
    val key = icon("key") {
        circle(7f, 12f, 5f); circle(7f, 12f, 2f, hole = true); rect(11f, 10.5f, 11f, 3f); rect(18f, 13.5f, 3f, 4f)
    }
    val link = icon("link") {
        circle(8f, 12f, 5f); circle(8f, 12f, 2.5f, hole = true); circle(16f, 12f, 5f); circle(16f, 12f, 2.5f, hole = true)
    }
    val globe = icon("globe") {
        circle(12f, 12f, 10f); circle(12f, 12f, 8f, hole = true); rect(2f, 11f, 20f, 2f); rect(11f, 2f, 2f, 20f)
    }
    val warning = icon("warning") { poly(12f, 2f, 23f, 21f, 1f, 21f); rect(11f, 8f, 2f, 7f, hole = true); rect(11f, 17f, 2f, 2f, hole = true) }
    val edit = icon("edit") { poly(3f, 21f, 4f, 17f, 15f, 6f, 18f, 9f, 7f, 20f); poly(16f, 5f, 18f, 3f, 21f, 6f, 19f, 8f) }
    val hide = icon("hide") { moveTo(2f, 11f); quadTo(12f, 21f, 22f, 11f); quadTo(12f, 16f, 2f, 11f); close() }
    val show = icon("show") {
        moveTo(2f, 12f); quadTo(12f, 2f, 22f, 12f); quadTo(12f, 22f, 2f, 12f); close(); circle(12f, 12f, 3f, hole = true)
    }
    val lock = icon("lock") {
        rect(5f, 11f, 14f, 10f); rect(7f, 3f, 10f, 2f); rect(7f, 3f, 2f, 8f); rect(15f, 3f, 2f, 8f)
        circle(12f, 16f, 1.5f, hole = true)
    }
    val `import` = icon("import") { poly(12f, 16f, 6f, 10f, 10f, 10f, 10f, 3f, 14f, 3f, 14f, 10f, 18f, 10f); rect(4f, 18f, 16f, 3f) }
    val attachment = icon("attachment") { circle(12f, 12f, 5f, ry = 10f); circle(12f, 13f, 2.5f, ry = 6.5f, hole = true) }
    val qrCode = icon("qrCode") {
        for ((x, y) in listOf(3f to 3f, 14f to 3f, 3f to 14f)) { rect(x, y, 7f, 7f); rect(x + 2f, y + 2f, 3f, 3f, hole = true) }
        rect(14f, 14f, 3f, 3f); rect(18f, 18f, 3f, 3f)
    }
    val export = icon("export") { poly(12f, 3f, 18f, 9f, 14f, 9f, 14f, 16f, 10f, 16f, 10f, 9f, 6f, 9f); rect(4f, 18f, 16f, 3f) }
    val sync = icon("sync") {
        poly(3f, 6f, 15f, 6f, 15f, 3f, 21f, 7.5f, 15f, 12f, 15f, 9f, 3f, 9f)
        poly(21f, 18f, 9f, 18f, 9f, 21f, 3f, 16.5f, 9f, 12f, 9f, 15f, 21f, 15f)
    }
    val copy = icon("copy") { rect(3f, 3f, 12f, 12f); rect(5f, 5f, 8f, 8f, hole = true); rect(9f, 9f, 12f, 12f) }
    val add = icon("add") { rect(10f, 3f, 4f, 18f); rect(3f, 10f, 18f, 4f) }
    val search = icon("search") {
        circle(10f, 10f, 7f); circle(10f, 10f, 4.5f, hole = true); poly(14.5f, 16.5f, 16.5f, 14.5f, 22f, 20f, 20f, 22f)
    }
    val settings = icon("settings") {
        poly(12f, 2f, 20.7f, 7f, 20.7f, 17f, 12f, 22f, 3.3f, 17f, 3.3f, 7f); circle(12f, 12f, 3.5f, hole = true)
    }
    val delete = icon("delete") { rect(4f, 4f, 16f, 2f); rect(9f, 2f, 6f, 2f); poly(6f, 8f, 18f, 8f, 17f, 22f, 7f, 22f) }
    val close = icon("close") {
        poly(5f, 3f, 12f, 10f, 19f, 3f, 21f, 5f, 14f, 12f, 21f, 19f, 19f, 21f, 12f, 14f, 5f, 21f, 3f, 19f, 10f, 12f, 3f, 5f)
    }
    val timer = icon("timer") {
        circle(12f, 13f, 9f); circle(12f, 13f, 7f, hole = true); rect(11f, 8f, 2f, 6f); rect(10f, 1f, 4f, 2f)
    }
    val palette = icon("palette") {
        circle(12f, 12f, 10f, ry = 9f)
        circle(8f, 9f, 1.8f, hole = true); circle(13f, 7f, 1.8f, hole = true); circle(17f, 11f, 1.8f, hole = true)
    }
}

private fun icon(name: String, mirror: Boolean = false, shape: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f, autoMirror = mirror)
        .path(fill = SolidColor(Color.Black), pathBuilder = shape)
        .build()

/** Closed polygon through the x, y pairs; all callers list points clockwise. */
private fun PathBuilder.poly(vararg p: Float) {
    moveTo(p[0], p[1])
    for (i in 2 until p.size step 2) lineTo(p[i], p[i + 1])
    close()
}

private fun PathBuilder.rect(x: Float, y: Float, w: Float, h: Float, hole: Boolean = false) {
    moveTo(x, y)
    if (hole) { verticalLineToRelative(h); horizontalLineToRelative(w); verticalLineToRelative(-h) }
    else { horizontalLineToRelative(w); verticalLineToRelative(h); horizontalLineToRelative(-w) }
    close()
}

/** Ellipse (circle unless [ry] differs) from two half arcs. */
private fun PathBuilder.circle(cx: Float, cy: Float, r: Float, ry: Float = r, hole: Boolean = false) {
    moveTo(cx - r, cy)
    arcToRelative(r, ry, 0f, false, !hole, 2 * r, 0f)
    arcToRelative(r, ry, 0f, false, !hole, -2 * r, 0f)
    close()
}
