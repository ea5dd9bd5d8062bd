/*
 * Shows the sites to see as a searchable list, with an adaptive banner ad underneath. onCreateView
 * inflates the layout and waits for the first layout pass before loading the banner. It reads
 * every site from the database in the background, then builds the list on the UI thread: it makes
 * one ToSeeDataList per JSON record, sorts them and attaches the adapter and the search listener.
 * onResume copies favorite changes saved in the "spFavorite" preferences onto the loaded items,
 * then clears those preferences so each change is applied only once.
 */
package com.selrotor.alphatravel.portugal.whattosee

import android.content.Context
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
import com.selrotor.alphatravel.portugal.R
import com.selrotor.alphatravel.portugal.database.DatabaseHandler
import com.selrotor.alphatravel.portugal.loadBitmap

import kotlin.math.abs

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class ToSeeListFragment : Fragment() {

    private lateinit var adapter: ToSeeListAdapter
    private lateinit var sitesListView: RecyclerView
    /**
     * Holds the items in database order. The adapter is given a sorted copy of this list, and that
     * copy refers to the same item objects, so onResume can change favorites here.
     */
    private lateinit var toSeeSites: MutableList<ToSeeDataList>
    var dbHandler: DatabaseHandler? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(
            R.layout.fragment_to_see_list, container, false
        )

        // Fails with a cast exception if the fragment is not attached to a FragmentActivity when
        // its view is created.
        val mContext = activity as FragmentActivity

        sitesListView = view.findViewById<RecyclerView>(R.id.tosee_list_view)
        sitesListView.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)

        adView = AdView(mContext)
        val adContainer = view.findViewById<FrameLayout>(R.id.ad_view_container)
        adContainer.addView(adView)
        // The banner size depends on the container width, so load it once the first layout pass is done
        adContainer.viewTreeObserver.addOnGlobalLayoutListener(
            object: ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // onGlobalLayout fires on every layout pass and the listener is never removed,
                    // so this flag makes sure the banner is requested only once.
                    if (!initialLayoutComplete) {
                        initialLayoutComplete = true
                        loadBanner()
                    }
                }
            }
        )

        toSeeSites = ArrayList()

        var cameraLatSP = getDataFromSP("spCameraPosition", "lat")
        if (cameraLatSP == null) cameraLatSP = getString(R.string.default_camera_lat)
        var cameraLngSP = getDataFromSP("spCameraPosition", "lng")
        if (cameraLngSP == null) cameraLngSP = getString(R.string.default_camera_lng)

        dbHandler = DatabaseHandler(mContext)
        doAsync {
            // Expects a JSON object string whose array of site records sits under the
            // tag_whattosee key.
            val allData = dbHandler!!.getAllSites("")
            val jsonObj = JSONObject(allData)
            val jsonArray = jsonObj.getJSONArray(getString(R.string.tag_whattosee))
            uiThread {
                val jsonArrayLength = jsonArray.length()

                // Site JSON reading and list building run here on the UI thread once the database
                // query and parse have finished in the background. They use the activity, not the
                // fragment, which is detached by then if the user has left.
                for (i in 0 until jsonArrayLength) {
                    val site = jsonArray.getJSONObject(i)
                    val siteId = site.getInt("id")
                    val siteTitle = site.getString("title")
                    val siteLat = site.getDouble("lat")
                    val siteLng = site.getDouble("lng")
                    val siteCity = site.getString("city")
                    val siteCategory = site.getString("category")
                    val siteFavorite = site.getInt("favorite")
                    val siteSnippet = site.getString("snippet")
                    // Rough distance from the camera position, used only for ordering
                    val siteDistance = abs(cameraLatSP!!.toDouble() - siteLat) + abs(cameraLngSP!!.toDouble() - siteLng)

                    val drawableId = when (siteCategory) {
                        "Structure" -> R.drawable.category_structure
                        "Museum" -> R.drawable.category_museum
                        "Nature" -> R.drawable.category_nature
                        "Public" -> R.drawable.category_public
                        "Religion" -> R.drawable.category_religion
                        "Historical" -> R.drawable.category_historical
                        "Sculpture" -> R.drawable.category_sculpture
                        else -> R.drawable.category_viewpoint
                    }
                    // A site with id 12 looks for "12s.jpg". If loadBitmap returns null, the
                    // site's category icon is decoded instead, and unknown categories get the
                    // viewpoint icon.
                    val imageFileName = "${siteId}s.jpg"
                    val bitmap = loadBitmap(mContext, imageFileName)
                        ?: BitmapFactory.decodeResource(
                            mContext.resources,
                            drawableId
                        )

                    toSeeSites.add(
                        ToSeeDataList(
                            siteId,
                            siteTitle,
                            siteLat,
                            siteLng,
                            siteCity,
                            siteCategory,
                            siteFavorite,
                            siteSnippet,
                            siteDistance,
                            bitmap
                        )
                    )
                }

                // Favorites first, then nearest first
                val sortedSites = toSeeSites.sortedBy { it.distance }.sortedByDescending { it.favorite }
                // sortedBy is stable, so the second sort keeps the distance order within each
                // favorite value. For example, favorites at 2.0 and 0.5 and a non-favorite at 0.1
                // end up ordered 0.5, 2.0, 0.1.
                adapter = ToSeeListAdapter(mContext, sortedSites.toMutableList())
                sitesListView.adapter = adapter

                view.findViewById<SearchView>(R.id.toSeeSearch).setOnQueryTextListener(
                    object : SearchView.OnQueryTextListener {
                        // Clearing focus after a submit takes the cursor out of the box. Returning
                        // false leaves the default submit handling in place.
                        override fun onQueryTextSubmit(query: String?): Boolean {
                            view.findViewById<SearchView>(R.id.toSeeSearch).clearFocus()
                            return false
                        }

                        // Filters the adapter again on every keystroke, so the list follows the
                        // text as it is typed.
                        override fun onQueryTextChange(newText: String?): Boolean {
                            adapter.filter.filter(newText)
                            return false
                        }
                    }
                )

                // Hides the soft keyboard for the search view's window once the list is shown. If
                // the service is not an InputMethodManager, this step is skipped.
                val imm = mContext.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.let {
                    imm.hideSoftInputFromWindow(
                        view.findViewById<SearchView>(R.id.toSeeSearch).windowToken,
                        0
                    )
                }
            }
        }

        return view
    }

    override fun onResume() {
        super.onResume()

        view!!.findViewById<SearchView>(R.id.toSeeSearch).clearFocus()

        // Each entry maps a site id, stored as the key, to its new favorite flag, stored as the
        // value. Both are parsed as integers.
        val dataFavorite = activity!!.getSharedPreferences(
            "spFavorite",
            Context.MODE_PRIVATE).all

        // If the background load has not finished yet, the list is still empty and the loop
        // changes nothing.
        val listItemSize = toSeeSites.size

        for ((key, value) in dataFavorite) {
            for (i in 0 until listItemSize) {
                // Ids are unique, so the search stops at the first match. Keys that match no
                // loaded site are ignored.
                if (toSeeSites[i].id == Integer.parseInt(key)) {
                    toSeeSites[i].favorite = Integer.parseInt(value.toString())
                    break
                }
            }
        }

        // Clearing the preferences here means the next resume applies only changes made after this
        // one.
        clearFavoriteSP()
        // Redraws rows from the shared item objects, but the list is not sorted again.
        sitesListView.adapter?.notifyDataSetChanged()
    }

    /**
     * Returns null when the key is absent, so callers can supply their own default.
     */
    private fun getDataFromSP(spName: String, key: String): String? {
        val prefs = activity!!.getSharedPreferences(spName, Context.MODE_PRIVATE)
        return prefs.getString(key, null)
    }

    private fun clearFavoriteSP() {
        val sp = activity!!.getSharedPreferences(
            "spFavorite",
            Context.MODE_PRIVATE
        )
        val editor = sp.edit()
        editor.clear()
        // commit writes the change synchronously, so the preferences are already empty when this
        // method returns.
        editor.commit()
    }

    /**
     * Works out the banner width in density-independent pixels, which the adaptive banner size
     * call expects.
     */
    private fun getAdSize(): AdSize {
        val display = activity?.windowManager?.defaultDisplay
        val outMetrics = DisplayMetrics()
        display?.getMetrics(outMetrics)

        val widthPixels = outMetrics.widthPixels.toFloat()
        val density = outMetrics.density

        // Before the container has been laid out its width is 0, so the full screen width is used
        // instead.
        var adWidth = view!!.findViewById<FrameLayout>(R.id.ad_view_container).width.toFloat()
        if (adWidth == 0f) {
            adWidth = widthPixels
        }

        // Converts pixels to dp. For example, 1080 px at density 2.75 gives 392 dp after
        // truncation.
        val adWidthInt = (adWidth / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidthInt)
    }

    /**
     * The ad unit id and size are set before loadAd is called, and this runs only after the
     * container has been laid out.
     */
    private fun loadBanner() {
        adView.adUnitId = getString(R.string.banner_ad_unit_id)
        val adSize = getAdSize()
        adView.adSize = adSize

        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    private lateinit var adView: AdView
    /**
     * Set to true by the first global layout callback.
     */
    private var initialLayoutComplete = false

}
