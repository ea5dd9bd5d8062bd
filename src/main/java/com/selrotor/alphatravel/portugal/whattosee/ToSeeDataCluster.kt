/*
 * Holds one sight as a map cluster item, giving the clustering library its position, title and
 * snippet, with ID, favorite value and optional image kept alongside.
 */
package com.selrotor.alphatravel.portugal.whattosee

import android.graphics.Bitmap

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

class ToSeeDataCluster(
    val mID: Int,
    val mPosition: LatLng,
    var mFavorite: Int,
    val mTitle: String,
    val mSnippet: String,
    val mSiteImage: Bitmap?
) : ClusterItem {


    val ID: Int
       get() {
           return mID
       }

    /**
     * Reads mFavorite on each access, so later writes to it show here.
     */
    val favorite: Int
        get() {
            return mFavorite
        }

    override fun getPosition(): LatLng {
        return mPosition
    }

    override fun getTitle(): String {
        return mTitle
    }

    override fun getSnippet(): String {
        return mSnippet
    }

}
