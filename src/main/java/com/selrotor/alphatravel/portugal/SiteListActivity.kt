/*
 * Shows one of three list screens in this activity's container, picking the fragment from the
 * "itemID" string extra of the launching intent. onCreate sets the layout and begins a single
 * transaction. Each branch of the choice then replaces the container's content and commits that
 * transaction.
 */
package com.selrotor.alphatravel.portugal

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.selrotor.alphatravel.portugal.records.RecordsListFragment
import com.selrotor.alphatravel.portugal.whattodo.ToDoListFragment
import com.selrotor.alphatravel.portugal.whattosee.ToSeeListFragment

class SiteListActivity : AppCompatActivity() {

    private val fragmentManager = supportFragmentManager
    /**
     * Assigned in onCreate before any branch uses it; as a lateinit property, reading it before
     * that assignment throws.
     */
    lateinit var fragmentTransaction: FragmentTransaction

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_site)

        // The transaction is begun once here and committed in exactly one branch, since a
        // FragmentTransaction can be committed only once.
        fragmentTransaction = fragmentManager.beginTransaction()

        // The `!!` throws when the intent carries no "itemID" extra. Any value other than the three
        // known ones opens ToSeeListFragment.
        when (intent.getStringExtra("itemID")!!) {
            "nav_to_see_list" -> {
                fragmentTransaction.replace(R.id.activityListSite, ToSeeListFragment())
                fragmentTransaction.commit()
            }
            "nav_to_do_list" -> {
                fragmentTransaction.replace(R.id.activityListSite, ToDoListFragment())
                fragmentTransaction.commit()
            }
            "nav_records" -> {
                fragmentTransaction.replace(R.id.activityListSite, RecordsListFragment())
                fragmentTransaction.commit()
            }
            else -> {
                fragmentTransaction.replace(R.id.activityListSite, ToSeeListFragment())
                fragmentTransaction.commit()
            }
        }
    }
}
