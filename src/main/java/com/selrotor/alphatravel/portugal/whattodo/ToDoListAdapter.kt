/*
 * Shows a searchable list of sites in a RecyclerView. It keeps two lists: sitesList is the full
 * set and siteFilterList is what is on screen. The filter builds a new list from sitesList and
 * swaps it in on the UI thread before refreshing. Binding copies one site's fields into a holder's
 * views.
 */
package com.selrotor.alphatravel.portugal.whattodo

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selrotor.alphatravel.portugal.R

class ToDoListAdapter(val context: Context, var sitesList: List<ToDoDataList>) : RecyclerView.Adapter<ToDoListAdapter.ViewHolder>(),
    Filterable {

    /**
     * Starts as the same list as sitesList, so every site shows until a filter result is
     * published.
     */
    var siteFilterList = sitesList

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.to_do_item_view, parent, false)
        // The holder keeps the list that was current when it was created. publishResults later
        // assigns a new list and does not update existing holders.
        return ViewHolder(context, view, siteFilterList)
    }

    override fun getItemCount(): Int {
        return siteFilterList.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults? {
                val charString = constraint.toString()
                // Reset to the full list first, so each query filters all sites rather than the
                // previous result. An empty query restores everything. This runs on a worker
                // thread, so the shown siteFilterList changes only in publishResults.
                var resultList = sitesList
                if (charString.isNotEmpty()) {
                    val filteredLists = ArrayList<ToDoDataList>()
                    for (site in resultList) {
                        val sTitle = site.title
                        val sCityCate = site.city
                        // The match ignores case and looks in title or city. For example, the
                        // query "lis" keeps a site whose city is "Lisboa".
                        if (sTitle.contains(charString, true) || sCityCate.contains(charString, true)) {
                            filteredLists.add(site)
                        }
                    }
                    resultList = filteredLists
                }
                val filterResults = FilterResults()
                filterResults.values = resultList
                return filterResults
            }
            override fun publishResults(constraint: CharSequence?, filterResults: FilterResults?) {
                // Replaces the shown list as a whole. notifyDataSetChanged then rebinds every
                // visible row against it.
                siteFilterList = filterResults?.values as MutableList<ToDoDataList>
                notifyDataSetChanged()
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Position indexes the filtered list. siteDataID is the stable way back to a site, while
        // sitePosition only holds the index within the current filter.
        holder.siteDataID = siteFilterList[position].id
        holder.siteTitle?.text = siteFilterList[position].title
        holder.siteCityCate?.text = siteFilterList[position].city
        holder.siteSnippet?.text = siteFilterList[position].snippet
        holder.siteImage.setImageBitmap(siteFilterList[position].siteImage)
        holder.sitePosition = position
    }

    class ViewHolder (
        val context: Context,
        itemView: View,
        var sitesList: List<ToDoDataList>
    ) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each view is looked up once per holder and reused on every bind.
         */
        val siteTitle: TextView? = itemView.findViewById(R.id.toDoTitle)
        val siteCityCate: TextView? = itemView.findViewById(R.id.toDoCityCate)
        val siteSnippet: TextView? = itemView.findViewById(R.id.toDoSnippet)
        var siteImage: ImageView = itemView.findViewById(R.id.toDoImage)
        var siteDataID = 0
        var sitePosition = 0
        companion object {
            val SITE_ID = "SITE_ID"
        }
    }
}
