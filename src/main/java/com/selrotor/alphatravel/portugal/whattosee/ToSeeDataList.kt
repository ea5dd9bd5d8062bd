/*
 * Holds one sight's list row; every field but siteImage has a default, so each caller must pass
 * siteImage, even as null.
 */
package com.selrotor.alphatravel.portugal.whattosee

import android.graphics.Bitmap

data class ToSeeDataList (
    var id:Int=0,
    var title:String="",
    var lat:Double=0.0,
    var lng:Double=0.0,
    var city:String="na",
    var category:String="na",
    var favorite:Int=0,
    var snippet:String="",
    var distance:Double=0.0,
    var siteImage: Bitmap? )
