package com.selrotor.alphatravel.portugal

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.IOException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The bitmap saved as [fileName] in filesDir, or null when there is none.
 */
fun loadBitmap(context: Context, fileName: String): Bitmap? {
    val file = context.getFileStreamPath(fileName)
    return if (file.exists()) BitmapFactory.decodeFile(file.path) else null
}

/**
 * Saves [bmp] as a JPEG named [fileName] in filesDir; a null bitmap saves nothing.
 */
fun Context.saveBitmap(bmp: Bitmap?, fileName: String) {
    if (bmp == null) return
    openFileOutput(fileName, Context.MODE_PRIVATE).use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
}

/**
 * Fetches "$url/$name/$name.jpg"; null when it can't be had.
 */
fun Context.downloadBitmap(url: String, name: String): Bitmap? {
    return try {
        URL("$url/$name/$name.jpg").openStream().use { BitmapFactory.decodeStream(it) }
    } catch (e: IOException) {
        e.printStackTrace()
        null
    }
}

/**
 * A copy of [bitmap] with the app's name written in its lower left corner.
 */
fun addWatermark(resources: Resources, bitmap: Bitmap): Bitmap {
    val marked = bitmap.copy(Bitmap.Config.ARGB_8888, true)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = Color.WHITE
    paint.alpha = 200
    paint.textSize = maxOf(12f, marked.width / 20f)
    paint.setShadowLayer(2f, 1f, 1f, Color.BLACK)
    Canvas(marked).drawText(resources.getString(R.string.app_name), paint.textSize / 2, marked.height - paint.textSize / 2, paint)
    return marked
}

/**
 * Now as "yyyy-MM-dd HH:mm:ss", so that the text sorts in time order.
 */
fun getCurrentTime(): String {
    return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
}
