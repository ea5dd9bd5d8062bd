/*
 * Shows a searchable list of sightseeing sites, opens the map for a tapped site, and on long press
 * either deletes the site or toggles its favorite flag, both after a confirmation dialog. The
 * adapter keeps two lists: sitesList is the full set, and siteFilterList is the one displayed and
 * bound. The Filter builds a new list from sitesList, and publishResults swaps it in as
 * siteFilterList. onBindViewHolder copies each site's id, favorite flag and position into its
 * holder, and the click and long-click handlers later act on those copied values.
 */
package com.selrotor.alphatravel.portugal.whattosee

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView

import com.selrotor.alphatravel.portugal.R
import com.selrotor.alphatravel.portugal.database.DatabaseHandler
import com.selrotor.alphatravel.portugal.viewonmap.MapMainActivity

class ToSeeListAdapter(
    val context: Context,
    var sitesList: MutableList<ToSeeDataList>
) : RecyclerView.Adapter<ToSeeListAdapter.ViewHolder>(), Filterable {

    /**
     * Looks up the row's views once per inflated row; the three Int fields are set in
     * onBindViewHolder and read by the listeners, so they describe whichever site the row last
     * displayed.
     */
    class ViewHolder(
        val context: Context,
        itemView: View,
        var sitesList: MutableList<ToSeeDataList>
    ) : RecyclerView.ViewHolder(itemView) {
        val siteTitle = itemView.findViewById<TextView>(R.id.siteTitle)
        val siteCityCate = itemView.findViewById<TextView>(R.id.siteCityCate)
        val siteSnippet = itemView.findViewById<TextView>(R.id.siteSnippet)
        var siteImage = itemView.findViewById<ImageView>(R.id.siteImage)
        var siteDataID = 0
        var siteFavorite = 0
        var sitePosition = 0
        companion object {
            /**
             * Extra key under which the site id is passed to MapMainActivity; private set leaves
             * it readable but not assignable from outside the companion.
             */
            var SITE_ID = "SITE_ID"
                private set
        }
    }

    /**
     * Starts as the very same list object as sitesList, so until a search publishes a filtered
     * copy, both names refer to one list.
     */
    var siteFilterList: MutableList<ToSeeDataList> = sitesList

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val viewItem = LayoutInflater.from(parent.context).inflate(R.layout.to_see_item_view, parent, false)
        // Each holder gets the displayed list as it is at creation time.
        return ViewHolder(context, viewItem, siteFilterList)

    }

    override fun getItemCount(): Int {
        // Counts the displayed list, so during a search only the matches are shown.
        return siteFilterList.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults? {
                val charString = constraint.toString()
                // Every search restarts from the full list; an empty constraint leaves all sites
                // shown. A null constraint becomes the text "null" and is searched for as such.
                // This runs on a worker thread, so the shown siteFilterList changes only in
                // publishResults.
                var resultList = sitesList
                if (charString.isNotEmpty()) {
                    val filteredList: MutableList<ToSeeDataList> = mutableListOf()
                    for (site in resultList) {
                        val title = site.title
                        val city = site.city
                        val cate = site.category
                        // Matching ignores case on all three fields; for example, the constraint
                        // "por" matches a site whose city is "Porto".
                        if (title.contains(charString, true) || city.contains(
                                charString,
                                true
                            ) || cate.contains(charString, true)
                        ) {
                            filteredList.add(site)
                        }
                    }
                    // A filtered result is a new list, so a removal from it is made in sitesList
                    // too.
                    resultList = filteredList
                }
                val filterResults = FilterResults()
                filterResults.values = resultList
                return filterResults
            }

            override fun publishResults(
                constraint: CharSequence?,
                results: FilterResults?
            ) {
                // FilterResults.values is typed Any, so the list built in performFiltering is cast
                // back; notifyDataSetChanged then rebinds every visible row against it.
                siteFilterList = results?.values as MutableList<ToSeeDataList>
                notifyDataSetChanged()
            }

        }

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.siteDataID = siteFilterList[position].id
        holder.siteFavorite = siteFilterList[position].favorite
        holder.siteTitle?.text = siteFilterList[position].title
        // Joins city and category with a padded bar, e.g. "Lisboa" and "Museum" give "Lisboa  |
        // Museum".
        holder.siteCityCate?.text =
            siteFilterList[position].city + "  " + "|" + "  " + siteFilterList[position].category
        holder.siteSnippet?.text = siteFilterList[position].snippet

        holder.siteImage.setImageBitmap((siteFilterList[position].siteImage))
        // Stored so the dialog handler can later find this site's entry in siteFilterList.
        holder.sitePosition = position

        // Holders are reused, so the overlay is cleared for non-favorites; otherwise a recycled
        // row would keep a previous site's favorite mark. View.foreground is only set from API 23,
        // so older devices show no mark.
        if (siteFilterList[position].favorite == 1) {
            if (Build.VERSION.SDK_INT >= 23) {
                val drawable = AppCompatResources.getDrawable(context, R.drawable.ic_favorite_image)
                holder.siteImage.foreground = drawable
            }
        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                holder.siteImage.foreground = null
            }
        }

        // FLAG_ACTIVITY_NO_HISTORY keeps the map activity out of the back stack once the user
        // leaves it.
        holder.itemView.setOnClickListener(View.OnClickListener {
            val intentToMapView = Intent(context, MapMainActivity::class.java)
            intentToMapView.putExtra(ViewHolder.SITE_ID, holder.siteDataID)
            intentToMapView.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            context.startActivity(intentToMapView)
        })

        // Sites with an ID below 100000 get deleted; all others toggle their favorite state
        holder.itemView.setOnLongClickListener(View.OnLongClickListener {
            // The message uses the same id threshold as the confirm action, e.g. id 42 asks to
            // remove, and id 100005 with favorite 0 asks to add a favorite.
            val builder = AlertDialog.Builder(context)
            if (holder.siteDataID < 100000) {
                builder.setMessage(context.getString(R.string.dialog_remove_marker))
            } else {
                if (holder.siteFavorite == 0) {
                    builder.setMessage(context.getString(R.string.dialog_favorite_add))
                } else {
                    builder.setMessage(context.getString(R.string.dialog_favorite_remove))
                }
            }
            builder.setPositiveButton("CONFIRM") { _, _ ->
                if (holder.siteDataID < 100000) {
                    // The database row is deleted before the in-memory lists are changed.
                    val db = DatabaseHandler(context)
                    db.deleteMarkerFromDB(holder.siteDataID)
                    // Removes from the list currently shown, which is the filtered copy when a
                    // search is active, and from the full list, so the site stays gone once the
                    // search is cleared.
                    val positionToRemove = holder.sitePosition
                    sitesList.remove(siteFilterList.removeAt(positionToRemove))
                    // A full rebind refreshes sitePosition for the rows that shift up after the
                    // removal.
                    notifyDataSetChanged()
                } else {
                    if (holder.siteFavorite == 0) {
                        addToFavorite(holder.siteDataID)
                        // The filtered list holds the same site objects as sitesList, so this flag
                        // change is also seen in the full list after the search is cleared.
                        siteFilterList[holder.sitePosition].favorite = 1
                        holder.siteFavorite = 1
                        if (Build.VERSION.SDK_INT >= 23) {
                            val drawable =
                                AppCompatResources.getDrawable(context, R.drawable.ic_favorite_image)
                            // Sets the overlay on the row directly, so the mark shows without
                            // waiting for a rebind.
                            holder.itemView.findViewById<ImageView>(R.id.siteImage).foreground =
                                drawable
                        }
                    } else {
                        removeFromFavorite(holder.siteDataID)
                        siteFilterList[holder.sitePosition].favorite = 0
                        holder.siteFavorite = 0
                        if (Build.VERSION.SDK_INT >= 23) {
                            holder.itemView.findViewById<ImageView>(R.id.siteImage).foreground = null
                        }
                    }
                }
            }
            // The handler is empty; pressing Cancel only dismisses the dialog.
            builder.setNeutralButton("Cancel") { _, _ ->

            }
            val alertDialog: AlertDialog = builder.create()
            alertDialog.show()
            // Returning true consumes the long press, so no normal click follows it.
            return@OnLongClickListener true
        })
    }

    /**
     * Builds a ToSeeDataMain that carries only the site id and passes it with 1 to updateFavorite;
     * removeFromFavorite does the same with 0.
     */
    fun addToFavorite(siteID: Int) {
        val db = DatabaseHandler(context)
        val siteObj = ToSeeDataMain()
        siteObj.id = siteID
        db.updateFavorite(siteObj, 1)
    }

    fun removeFromFavorite(siteID: Int) {
        val db = DatabaseHandler(context)
        val siteObj = ToSeeDataMain()
        siteObj.id = siteID
        db.updateFavorite(siteObj, 0)
    }

}
