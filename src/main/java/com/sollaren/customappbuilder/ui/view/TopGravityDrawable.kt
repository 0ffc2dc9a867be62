package com.sollaren.customappbuilder.ui.view

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable

class TopGravityDrawable constructor(res: Resources, bitmap: Bitmap, var topPaddingPx: Int = 0) : BitmapDrawable(res, bitmap) {
    // Moves the centered bitmap up to the top of the canvas, then down by topPaddingPx
    override fun draw(canvas: Canvas) {
        // Example: canvas 100, intrinsic height 40 gives 30; with topPaddingPx 5 the drawing
        // shifts up 25.
        val halfAmountToMove = canvas.height / 2 - intrinsicHeight / 2
        canvas.save()
        canvas.translate(0f, (-halfAmountToMove + topPaddingPx).toFloat())
        super.draw(canvas)
        canvas.restore()
    }
}
