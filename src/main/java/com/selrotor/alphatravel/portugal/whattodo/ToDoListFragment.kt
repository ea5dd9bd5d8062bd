/*
 * Builds the site list screen. The layout and the RecyclerView are set up at once, and a banner ad
 * is added that loads after the first layout pass. A JSON file of sites is read in the background.
 * Each site's distance from the saved camera position is worked out and its image loaded, then the
 * list is sorted nearest first. The adapter is set only after that, and the SearchView is wired to
 * its filter at the same point, so searching works only once loading finishes.
 */
package com.selrotor.alphatravel.portugal.whattodo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.selrotor.alphatravel.portugal.loadBitmap
import com.selrotor.alphatravel.portugal.R

import java.io.File

import kotlin.math.abs

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class ToDoListFragment : Fragment(){
    private lateinit var toDoListView: RecyclerView
    private lateinit var adapter: ToDoListAdapter
    private lateinit var toDoSites: MutableList<ToDoDataList>
    private lateinit var adView: AdView
    /**
     * Global layout callbacks fire on every layout pass. This flag makes the banner load only on
     * the first one.
     */
    private var initialLayoutComplete = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_to_do_list, container, false)
        val act = activity as FragmentActivity
        toDoListView = view.findViewById(R.id.todo_list_view)
        toDoListView.layoutManager = LinearLayoutManager(act, RecyclerView.VERTICAL, false)

        adView = AdView(act)
        val adContainer = view.findViewById<FrameLayout>(R.id.ad_view_container)
        adContainer.addView(adView)
        // Loading waits for layout so that getAdSize can read the container's real width.
        adContainer.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (!initialLayoutComplete) {
                    initialLayoutComplete = true
                    loadBanner()
                }
            }
        })

        toDoSites = mutableListOf()
        var cameraPositionLat = getDataFromSP("spCameraPosition", "lat") ?: getString(R.string.default_camera_lat)
        var cameraPositionLng = getDataFromSP("spCameraPosition", "lng") ?: getString(R.string.default_camera_lng)
        // The file read and JSON parse run off the main thread. Building items, including bitmap
        // loading, runs on the UI thread, with the activity and the view, not the fragment, which
        // is detached by then if the user has left.
        doAsync {
            // getFileStreamPath resolves the name inside the app's internal files directory.
            val path = File(act.getFileStreamPath(getString(R.string.json_file_whattodo)).toString())
            val jsonRead = path.readText()
            val jsonToDo = JSONObject(jsonRead)
            val jsonArray = jsonToDo.getJSONArray(getString(R.string.tag_whattodo))
            uiThread {
                for (i in 0 until jsonArray.length()) {
                    val jsonObj = jsonArray.getJSONObject(i)
                    val id = jsonObj.getInt("id")
                    val title = jsonObj.getString("title")
                    val lat = jsonObj.getDouble("lat")
                    val lng = jsonObj.getDouble("lng")
                    val city = jsonObj.getString("city")
                    val snippet = jsonObj.getString("snippet")
                    // Rough distance from the camera position: sum of the coordinate differences
                    val distLatAbs = abs(cameraPositionLat.toDouble() - lat)
                    val distLngAbs = abs(cameraPositionLng.toDouble() - lng)
                    // The distance is in degrees, not kilometres. For example, a camera at
                    // 38.7,-9.1 and a site at 41.1,-8.6 give 2.4 + 0.5 = 2.9.
                    val distanceAbs = distLatAbs + distLngAbs
                    val fileName = "$id.jpg"
                    // Each site's image file is named after its id, for example "12.jpg". If
                    // loadBitmap returns null, a bundled drawable is used instead.
                    val bmp: Bitmap = loadBitmap(act, fileName) ?: BitmapFactory.decodeResource(act.resources, R.drawable.category_nature)
                    toDoSites.add(
                        ToDoDataList(id, title, lat, lng, city, snippet, distanceAbs, bmp))
                }
                val sortedTDSites = toDoSites.sortedBy { it.distance }.toMutableList()
                adapter = ToDoListAdapter(act, sortedTDSites)
                toDoListView.adapter = adapter

                val toDoSearch = view.findViewById<SearchView>(R.id.toDoSearch)
                toDoSearch.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        // requireView throws if the fragment's view is gone. Returning false
                        // leaves SearchView's default submit handling in place.
                        requireView().findViewById<SearchView>(R.id.toDoSearch).clearFocus()
                        return false
                    }
                    override fun onQueryTextChange(newText: String?): Boolean {
                        // Every keystroke starts a filter pass over the full list, and the result
                        // is applied asynchronously.
                        adapter.filter.filter(newText)
                        return false
                    }
                })

                // The safe cast yields null instead of throwing, so the hide step is simply
                // skipped.
                val inputMethodManager = act.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                if (inputMethodManager != null) {
                    val searchView = view.findViewById<SearchView>(R.id.toDoSearch)
                    inputMethodManager.hideSoftInputFromWindow(searchView.windowToken, 0)
                }
            }
        }
        return view
    }

    /**
     * Returns an adaptive anchored banner size for the container width in dp. For example, 1080 px
     * at density 2.75 gives 392 dp. A width of 0, meaning the container is not yet measured, falls
     * back to the full screen width.
     */
    private fun getAdSize(): AdSize {
        val display = activity?.windowManager?.defaultDisplay
        val outMetrics = DisplayMetrics()
        display?.getMetrics(outMetrics)
        val density = outMetrics.density
        val container = requireView().findViewById<FrameLayout>(R.id.ad_view_container)
        var adWidthPixels = container.width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)
    }

    private fun getDataFromSP(spName: String, spValueName: String): String? {
        // activity!! throws if the fragment is not attached. This is only called from
        // onCreateView, where it is attached.
        val fragmentActivity = activity!!
        val sharedPreferences = fragmentActivity.getSharedPreferences(spName, Context.MODE_PRIVATE)
        return sharedPreferences.getString(spValueName, null)
    }

    private fun loadBanner() {
        val adRequest = AdRequest.Builder().build()     
        adView.adUnitId = getString(R.string.banner_ad_unit_id)
        // The unit id and size are set before loadAd, which needs both.
        adView.adSize = getAdSize()
        adView.loadAd(adRequest)
    }

}
