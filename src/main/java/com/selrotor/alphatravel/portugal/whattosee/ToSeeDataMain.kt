/*
 * Holds one sight's full record; every field has a default, so ToSeeDataMain() builds a record of
 * placeholder values.
 */
package com.selrotor.alphatravel.portugal.whattosee

 data class ToSeeDataMain(
    var id:Int=0,
    var title:String="na",
    var lat:Double=0.0,
    var lng:Double=0.0,
    var city:String="na",
     var category:String="na",
    var favorite:Int=0,
    var snippet:String="na",
    var company:String="na",
    var school:String="na")
