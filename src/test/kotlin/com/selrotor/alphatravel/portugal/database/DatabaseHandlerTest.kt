/*
 * Exercises DatabaseHandler directly on the Robolectric application; the first check relies on the
 * database starting empty. Sites are read back from getAllSites, whose JSON text holds an allSites
 * array. Records come from getAllRecords and its allRecords array.
 */
package com.selrotor.alphatravel.portugal.database

import com.selrotor.alphatravel.portugal.records.RecordDataClass
import com.selrotor.alphatravel.portugal.whattosee.ToSeeDataMain
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseHandlerTest {
    private val db = DatabaseHandler(RuntimeEnvironment.getApplication())

    /**
     * The filter is a clause such as "WHERE ID = 100001", or an empty string for every site.
     * Fields come back as strings, hence getString even for ids.
     */
    private fun sites(filter: String) = JSONObject(db.getAllSites(filter)).getJSONArray("allSites").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }
    }

    @Test
    fun sitesAreInsertedUpdatedAndListedFavouritesFirst() {
        assertEquals(emptyList<Any>(), sites(""))
        db.updateSite(ToSeeDataMain(id = 100001, title = "Tower", category = "Historical", favorite = 1))
        db.updateSite(ToSeeDataMain(id = 100002, title = "Museum", category = "Museum"))
        // updateSite does not store the favorite of its argument. The site inserted with favorite
        // = 1 reads back as "0".
        assertEquals("0", sites("WHERE ID = 100001")[0].getString("favorite"))

        // This favourite survives the later updateSite that renames the site. Favourites are
        // listed first, so 100002 comes before 100001.
        db.updateFavorite(ToSeeDataMain(id = 100002), 1)
        db.updateSite(ToSeeDataMain(id = 100002, title = "Tile Museum", category = "Museum"))
        val all = sites("")
        assertEquals(listOf("100002", "100001"), all.map { it.getString("id") })
        assertEquals("Tile Museum", all[0].getString("title"))
        assertEquals("1", all[0].getString("favorite"))
        assertEquals(listOf("Tower"), sites("WHERE CATEGORY = 'Historical'").map { it.getString("title") })
    }

    @Test
    fun ownMarkerKeepsItsFavourite() {
        // Unlike updateSite, addMarkerToDB keeps the favorite it is given.
        db.addMarkerToDB(ToSeeDataMain(id = 42, title = "My Marker", category = "Viewpoint", favorite = 1))
        assertEquals("1", sites("")[0].getString("favorite"))
        db.deleteMarkerFromDB(42)
        assertEquals(0, sites("").size)
    }

    @Test
    fun recordsAreListedNewestFirstAndDeletedByStartTime() {
        // A title with quotes is accepted and stored.
        db.addRecord(RecordDataClass("2026-01-02 10:00:00", "2026-01-02 11:00:00", "Walk \"A\"", "[lat/lng: (38.7,-9.1)]"))
        db.addRecord(RecordDataClass("2026-03-01 09:00:00", "2026-03-01 09:30:00", "NA", "[lat/lng: (38.8,-9.2)]"))
        val starts = { JSONObject(db.getAllRecords()).getJSONArray("allRecords").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("recordStartTime") } } }
        // Newest first: the March record precedes the January one. The yyyy-MM-dd HH:mm:ss form
        // makes text order match time order.
        assertEquals(listOf("2026-03-01 09:00:00", "2026-01-02 10:00:00"), starts())
        assertEquals("[lat/lng: (38.8,-9.2)]", db.getRecordRoute("2026-03-01 09:00:00"))

        // The start time is the key for both getRecordRoute and deleteRecord.
        db.deleteRecord("2026-03-01 09:00:00")
        assertEquals(listOf("2026-01-02 10:00:00"), starts())
    }
}
