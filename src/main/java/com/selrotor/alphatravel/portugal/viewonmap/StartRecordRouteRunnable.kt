/*
 * Switches the map's floating buttons to recording mode: only stop-record and menu stay shown, and
 * the other four are hidden.
 */
package com.selrotor.alphatravel.portugal.viewonmap

import com.google.android.material.floatingactionbutton.FloatingActionButton

internal class StartRecordRouteRunnable(private val filterButton: FloatingActionButton, private val startRecordButton: FloatingActionButton, private val stopRecordButton: FloatingActionButton, private val shareButton: FloatingActionButton, private val sitesListButton: FloatingActionButton, private val menuButton: FloatingActionButton): Runnable {
    override fun run() {

        // show only the recording controls
        filterButton.hide()
        startRecordButton.hide()
        stopRecordButton.show()
        shareButton.hide()
        sitesListButton.hide()
        menuButton.show()
        // The menu button remains visible but ignores taps until something sets isClickable back
        // to true.
        menuButton.isClickable = false
    }
}
