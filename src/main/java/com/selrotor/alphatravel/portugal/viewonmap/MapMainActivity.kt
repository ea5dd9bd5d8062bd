package com.selrotor.alphatravel.portugal.viewonmap

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.maps.android.PolyUtil
import com.selrotor.alphatravel.portugal.R
import com.selrotor.alphatravel.portugal.downloadBitmap
import com.selrotor.alphatravel.portugal.loadBitmap
import com.selrotor.alphatravel.portugal.saveBitmap
import com.selrotor.alphatravel.portugal.whattosee.ToSeeDataCluster
import java.net.URL
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class MapMainActivity {

    inner class SiteRenderer {
        private inner class SitesListClickListener : View.OnClickListener {
            override fun onClick(view: View) {
                sitesListIntent()
            }
        }

        inner class SiteLongClickListener : GoogleMap.OnMapLongClickListener {
            override fun onMapLongClick(latLng: LatLng) {
                addMarker(latLng)
            }
        }
    }

    /**
     * The dialog button closes the dialog by itself, so nothing else is needed here.
     */
    private object AddMarkerDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }

    /**
     * The ObjectRef is a shared box, so the loaded bitmap is visible to whoever created this task
     * after the UI-thread callback fills it.
     */
    private inner class DownloadSiteImage(private val bottomSheetID: Int, private val siteImage: Ref.ObjectRef<Bitmap?>, private val bottomViewImage: ImageView) : (AnkoAsyncContext<MapMainActivity>) -> Unit {

        override fun invoke(async: AnkoAsyncContext<MapMainActivity>) {
            val siteImageUrl = getString(R.string.url_data_whattosee)
            // The image is downloaded and cached as "<id>.jpg" off the main thread. The view is
            // only touched in LoadSiteImage on the UI thread.
            saveBitmap(downloadBitmap(siteImageUrl, bottomSheetID.toString()), "$bottomSheetID.jpg")
            async.uiThread(LoadSiteImage())
        }

        private inner class LoadSiteImage : (MapMainActivity) -> Unit {
            override fun invoke(activity: MapMainActivity) {
                // Use the saved image when present, otherwise the "s" variant
                if (fileExist("$bottomSheetID.jpg")) {
                    siteImage.element = activity.loadBitmap("$bottomSheetID.jpg")
                    bottomViewImage.setImageBitmap(siteImage.element)
                } else {
                    siteImage.element = activity.loadBitmap("${bottomSheetID}s.jpg")
                }
            }
        }
    }

    private inner class DownloadSiteDescription(private val bottomSheetDescription: Ref.ObjectRef<String>,
                                                private val siteDescriptionUrl: String, private val bottomViewDescription: TextView,
                                                private val bottomSheetID: Int) : (AnkoAsyncContext<MapMainActivity>) -> Unit {
        override fun invoke(async: AnkoAsyncContext<MapMainActivity>) {
            // The text is fetched off the main thread. It is shown and cached as "<id>.txt" only
            // on the UI thread.
            bottomSheetDescription.element = URL(siteDescriptionUrl).readText()
            async.uiThread(ShowSiteDescription())
        }

        private inner class ShowSiteDescription : (MapMainActivity) -> Unit {
            override fun invoke(activity: MapMainActivity) {
                bottomViewDescription.text = bottomSheetDescription.element
                saveFile(bottomSheetDescription.element.toString(), "$bottomSheetID.txt")
            }
        }
    }

    private inner class FavoriteClickListener(private val bottomSheetFavorite: Int,
                                              private val bottomSheetID: Int,
                                              private val item: ToSeeDataCluster) : View.OnClickListener {
        override fun onClick(view: View) {
            val favoriteDialogBuilder = AlertDialog.Builder(this@MapMainActivity)

            favoriteDialogBuilder.setTitle("Favorite")
            // A value of 0 means the site is not a favorite, and any other value means it is.
            // FavoriteConfirmListener tests the same captured value, so the prompt and the action
            // always agree.
            if (bottomSheetFavorite == 0) {
                favoriteDialogBuilder.setMessage(getString(R.string.dialog_favorite_add))
            } else {
                favoriteDialogBuilder.setMessage(getString(R.string.dialog_favorite_remove))
            }
            favoriteDialogBuilder.setPositiveButton("CONFIRM", FavoriteConfirmListener())
            favoriteDialogBuilder.setNeutralButton("Cancel", FavoriteCancelListener)

            val dialog = favoriteDialogBuilder.create()
            dialog.show()
        }

        private inner class FavoriteConfirmListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                if (bottomSheetFavorite == 0) {
                    addToFavorite(bottomSheetID)
                    item.mFavorite = 1
                    // The flag is stored as the string "1" or "0" under the site id in
                    // "spFavorite", alongside the in-memory item and the button icon.
                    saveDataToSP("spFavorite", bottomSheetID.toString(), 1.toString())
                    (findViewById(R.id.bottom_favorite_button) as FloatingActionButton).setImageResource(R.drawable.ic_favorite_remove)
                } else {
                    removeFromFavorite(bottomSheetID)
                    item.mFavorite = 0
                    saveDataToSP("spFavorite", bottomSheetID.toString(), 0.toString())
                    (findViewById(R.id.bottom_favorite_button) as FloatingActionButton).setImageResource(R.drawable.ic_favorite_add)
                }
            }
        }
    }

    private object FavoriteCancelListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }

    inner class BottomSheetStateCallback(private val filterButton: FloatingActionButton,
                                         private val startRecordButton: FloatingActionButton,
                                         private val shareButton: FloatingActionButton,
                                         private val menuButton: FloatingActionButton,
                                         private val stopRecordButton: FloatingActionButton) : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomView: View, state: Int) {
            when (state) {
                // Only the hidden state is handled, and every other state is ignored. Once the
                // sheet is gone, its buttons hide and the menu returns. The stop button shows only
                // while a route is being recorded.
                BottomSheetBehavior.STATE_HIDDEN -> {
                    filterButton.hide()
                    startRecordButton.hide()
                    shareButton.hide()
                    menuButton.show()

                    if (isRecordRoute()) {
                        stopRecordButton.show()
                    } else {
                        stopRecordButton.hide()
                    }
                }
                else -> return
            }
        }

        /**
         * This override is required by BottomSheetCallback. Slide progress is not used.
         */
        override fun onSlide(p0: View, slideOffset: Float) {
        }
    }

    private inner class FetchDirection(private val url: String, private val directionPath: MutableList<List<LatLng>>,
                                       private val directionLineOptions: PolylineOptions,
                                       private val mode: String) : (AnkoAsyncContext<MapMainActivity>) -> Unit {
        override fun invoke(async: AnkoAsyncContext<MapMainActivity>) {
            // Runs on the background thread of the async block, because a blocking network read is
            // not allowed on the main thread; the map and Toast work is then posted back with
            // uiThread.
            val result = URL(url).readText()
            async.uiThread(ShowDirection(result))
        }

        private inner class ShowDirection(private val result: String) : (MapMainActivity) -> Unit {
            override fun invoke(activity: MapMainActivity) {
                val jObject = JSONObject(result)
                val jsonArray = jObject.getJSONArray("routes")
                // An empty "routes" array means no route was found. getJSONArray throws if the key
                // itself is missing. Only the first route and its first leg are read.
                if (jsonArray.length() != 0) {
                    val routes = jsonArray.getJSONObject(0).getJSONArray("legs")
                    val steps = routes.getJSONObject(0).getJSONArray("steps")
                    val distance = routes.getJSONObject(0).getJSONObject("distance").getString("text")
                    val duration = routes.getJSONObject(0).getJSONObject("duration").getString("text")
                    val warnings = jsonArray.getJSONObject(0).getJSONArray("warnings")
                    // Only the first warning is shown, and "NA" when the route has none.
                    val warningMsg = if (warnings.length() > 0) warnings.get(0).toString() else "NA"

                    // Each step carries its own encoded polyline. Decoding them in order keeps one
                    // point list per step in directionPath.
                    for (i in 0 until steps.length()) {
                        val polyline = steps.getJSONObject(i).getJSONObject("polyline")
                        val point = polyline.getString("points")
                        directionPath.add(PolyUtil.decode(point))
                    }

                    // A route with zero steps still reports "not available" instead of an empty
                    // distance Toast.
                    if (directionPath.size != 0) {
                        for (i in 0 until directionPath.size) {
                            directionPolylines.add(activity.mMap!!.addPolyline(directionLineOptions.addAll(directionPath[i])))
                        }
                        Toast.makeText(activity, "By $mode\n\nDistance: $distance\nDuration: $duration\n\nWarnings: $warningMsg",
                                Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(activity, "By $mode\nThe route is not available", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(activity, "By $mode\nThe route is not available", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private object StartRecordDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }

    private object StopRecordDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }

    private class DismissDialogClickListener(private val alertDialog: AlertDialog) : View.OnClickListener {
        override fun onClick(view: View) {
            // cancel also runs any cancel listener set on the dialog before it is dismissed.
            alertDialog.cancel()
        }
    }
}
