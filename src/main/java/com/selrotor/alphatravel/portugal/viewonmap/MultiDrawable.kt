/*
 * Draws up to four child drawables as a grid inside its own bounds. The grid is recomputed on
 * every draw: the number of children picks the columns and rows, and each child's bounds are reset
 * to its cell before it is drawn.
 */
package com.selrotor.alphatravel.portugal.viewonmap

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * A cluster's icon: up to four of the given drawables, tiled two by two within its bounds; one
 * drawable fills them.
 */
class MultiDrawable(private val drawables: List<Drawable>) : Drawable() {

    override fun draw(canvas: Canvas) {
        val shown = drawables.take(4)
        // Example: three drawables in 100x100 bounds give 2 columns, 2 rows and 50x50 cells. They
        // fill left to right, then top to bottom, and the fourth cell stays empty. Two drawables
        // give two 50x100 halves side by side.
        val columns = if (shown.size > 1) 2 else 1
        val rows = if (shown.size > 2) 2 else 1
        val width = bounds.width() / columns
        val height = bounds.height() / rows
        for ((i, drawable) in shown.withIndex()) {
            val left = bounds.left + (i % columns) * width
            val top = bounds.top + (i / columns) * height
            drawable.setBounds(left, top, left + width, top + height)
            drawable.draw(canvas)
        }
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
