/*
 * Builds the launcher menu in code and asks the system to start the setup service before anything
 * is shown. Each button carries an Intent prepared once in onCreate. The map button's intent has
 * no extra. The three list buttons all open SiteListActivity and differ only in their itemID
 * extra.
 */
package com.selrotor.alphatravel.portugal

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.selrotor.alphatravel.portugal.services.ServiceInitialSetup
import com.selrotor.alphatravel.portugal.viewonmap.MapMainActivity

/**
 * The launcher: starts the first-run setup and sync, and leads to the map, the to-see list, the
 * to-do list and the saved routes.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs on every onCreate, so the request is made again whenever the activity is
        // recreated.
        startService(Intent(this, ServiceInitialSetup::class.java))

        val menu = LinearLayout(this)
        menu.orientation = LinearLayout.VERTICAL
        addButton(menu, R.string.nav_map, Intent(this, MapMainActivity::class.java))
        // The buttons appear in this order: map, to-see, to-do, records. LauncherTest checks them
        // by index.
        for ((label, itemID) in listOf(R.string.nav_to_see_list to "nav_to_see_list", R.string.nav_to_do_list to "nav_to_do_list", R.string.nav_records to "nav_records")) {
            addButton(menu, label, Intent(this, SiteListActivity::class.java).putExtra("itemID", itemID))
        }
        setContentView(menu)
    }

    private fun addButton(menu: LinearLayout, label: Int, target: Intent) {
        val button = Button(this)
        button.setText(label)
        // Every click reuses the same Intent object built above.
        button.setOnClickListener { startActivity(target) }
        menu.addView(button)
    }
}
