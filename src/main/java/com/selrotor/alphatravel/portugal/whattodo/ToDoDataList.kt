/*
 * Mutable record for one to-do site; every field has a default except siteImage, which callers
 * must pass, possibly as null.
 */
package com.selrotor.alphatravel.portugal.whattodo

import android.graphics.Bitmap

data class ToDoDataList(
        var id: Int = 0,
        var title: String = "",
        var lat: Double = 0.0,
        var lng: Double = 0.0,
        var city: String = "na",
        var snippet: String = "",
        var distance: Double = 0.0,
        var siteImage: Bitmap?) {
}
