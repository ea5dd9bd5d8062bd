/*
 * Stores sightseeing sites and recorded routes in one SQLite database and returns them to callers
 * as JSON text. WhatToSee, keyed by an integer id, holds the site fields plus a favorite flag.
 * RouteRecords holds start and stop times, a name and a path, and its start time serves as the
 * lookup key. Each method opens its connection through the helper and closes it before returning,
 * so callers need no setup or teardown. Reads build JSON strings row by row, while most writes
 * turn SQLite's result into a Boolean.
 */
package com.selrotor.alphatravel.portugal.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.selrotor.alphatravel.portugal.records.RecordDataClass
import com.selrotor.alphatravel.portugal.whattosee.ToSeeDataMain
import org.json.JSONObject

/**
 * SQLiteOpenHelper creates or opens the AlphaTravel database lazily, on the first writableDatabase
 * or readableDatabase call.
 */
class DatabaseHandler(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    /**
     * Table and column names shared by the CREATE statements, the ContentValues keys and the
     * cursor lookups; a change here reaches only new database files, since onCreate runs once.
     */
    companion object {
        private var DB_NAME = "AlphaTravel"
        private var DB_VERSION = 1
        private var TABLE_NAME_SITES = "WhatToSee"
        private var ID = "id"
        private var TITLE = "title"
        private var LAT = "lat"
        private var LNG = "lng"
        private var CITY = "city"
        private var CATEGORY = "category"
        private var FAVORITE = "favorite"
        private var SNIPPET = "snippet"
        private var COMPANY = "company"
        private var SCHOOL = "school"

        private var TABLE_NAME_RECORDS = "RouteRecords"
        private var RECORDSTARTTIME = "recordStartTime"
        private var RECORDSTOPTIME = "recordStopTime"
        private var RECORDNAME = "recordName"
        private var RECORDPATH = "recordPath"
    }

    /**
     * SQLiteOpenHelper runs this only when the database file is first created. With onUpgrade
     * empty, raising DB_VERSION leaves existing tables as they are.
     */
    override fun onCreate(db: SQLiteDatabase?) {

        // id is INTEGER PRIMARY KEY, so a second insert with the same id fails. lat and lng are
        // stored as text, and favorite as an integer flag.
        val createToSeeTable =
            "CREATE TABLE $TABLE_NAME_SITES ($ID Integer PRIMARY KEY, $TITLE TEXT, $LAT TEXT, $LNG TEXT, $CITY TEXT, $CATEGORY TEXT, $FAVORITE Integer, $SNIPPET TEXT, $COMPANY TEXT, $SCHOOL TEXT)"
        db?.execSQL(createToSeeTable)

        // RouteRecords has no primary key, so several rows may share a start time.
        val createRecordTable =
            "CREATE TABLE $TABLE_NAME_RECORDS ($RECORDSTARTTIME TEXT, $RECORDSTOPTIME TEXT, $RECORDNAME TEXT, $RECORDPATH TEXT)"
        db?.execSQL(createRecordTable)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // no schema migrations
    }

    /**
     * Inserts a new site with favorite forced to 0, whatever site.favorite holds. db.insert
     * returns -1 on failure, for example when the id already exists, and that becomes false.
     */
    fun addSite(site: ToSeeDataMain): Boolean {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(ID, site.id)
        values.put(TITLE, site.title)
        values.put(LAT, site.lat)
        values.put(LNG, site.lng)
        values.put(CITY, site.city)
        values.put(CATEGORY, site.category)
        values.put(FAVORITE, 0)
        values.put(SNIPPET, site.snippet)
        values.put(COMPANY, site.company)
        values.put(SCHOOL, site.school)
        val insertIntoDB = db.insert(TABLE_NAME_SITES, null, values)
        db.close()
        val success: Boolean = insertIntoDB != -1L
        return success
    }

    fun deleteSite(site: ToSeeDataMain): Boolean {
        val db = this.writableDatabase
        // SQLite column names are case-insensitive, so "ID" matches the id column; the id value is
        // written straight into the SQL text.
        val deleteFromDB = db.delete(TABLE_NAME_SITES, "ID = ${site.id}", null)
        db.close() // Closing database connection

        val success: Boolean = deleteFromDB != -1
        return success
    }

    /**
     * Writes every field except favorite to the row with site.id, so a stored favorite flag
     * survives the update.
     */
    fun updateSite(site: ToSeeDataMain): Boolean {
        val db = this.writableDatabase
        val args = ContentValues()
        args.put(ID, site.id)
        args.put(TITLE, site.title)
        args.put(LAT, site.lat)
        args.put(LNG, site.lng)
        args.put(CITY, site.city)
        args.put(CATEGORY, site.category)
        // favorite is changed in DB with function updateFavorite
        args.put(SNIPPET, site.snippet)
        args.put(COMPANY, site.company)
        args.put(SCHOOL, site.school)
        val updateDB = db.update(TABLE_NAME_SITES, args, "ID = ${site.id}", null)

        // update returns the number of rows changed. A 0 means no row has this id yet, so the site
        // is inserted through addSite, which starts it with favorite 0.
        if (updateDB == 0) {
            addSite(site)
        }
        db.close()
        return updateDB != -1
    }

    /**
     * Changes only the favorite column. For example, changeTo 1 marks the site, and getAllSites
     * then lists it ahead of unmarked sites because it sorts by favorite descending.
     */
    fun updateFavorite(site: ToSeeDataMain, changeTo: Int): Boolean {
        val db = this.writableDatabase
        val args = ContentValues()
        args.put(FAVORITE, changeTo)

        val updateDB = db.update(TABLE_NAME_SITES, args, "ID = ${site.id}", null)
        db.close()
        return updateDB != -1
    }

    /**
     * filterSelections is pasted between the table name and ORDER BY, so it must be empty or a
     * clause, such as a WHERE condition, that is valid in that position.
     */
    fun getAllSites(filterSelections: String): String {
        val db = this.readableDatabase
        // fetching all rows
        val cursor =
            db.rawQuery(
                "SELECT * FROM $TABLE_NAME_SITES $filterSelections ORDER BY $FAVORITE DESC",
                null
            )
        // Every value is written as a JSON string, including id and favorite. Text values are
        // quoted with JSONObject.quote, so quotes, backslashes and newlines in them stay valid.
        var place = """{"allSites":["""
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val id = cursor.getString(cursor.getColumnIndex(ID))
                val title = cursor.getString(cursor.getColumnIndex(TITLE))
                val lat = cursor.getString(cursor.getColumnIndex(LAT))
                val lng = cursor.getString(cursor.getColumnIndex(LNG))
                val city = cursor.getString(cursor.getColumnIndex(CITY))
                val category = cursor.getString(cursor.getColumnIndex(CATEGORY))
                val favorite = cursor.getString(cursor.getColumnIndex(FAVORITE))
                val snippet = cursor.getString(cursor.getColumnIndex(SNIPPET))
                val company = cursor.getString(cursor.getColumnIndex(COMPANY))
                val school = cursor.getString(cursor.getColumnIndex(SCHOOL))

                place +=
                    """{"id":"$id","title":${JSONObject.quote(title)},"lat":"$lat","lng":"$lng","city":${JSONObject.quote(city)},"category":${JSONObject.quote(category)},"favorite":"$favorite","snippet":${JSONObject.quote(snippet)},"company":${JSONObject.quote(company)},"school":${JSONObject.quote(school)}},"""
            } while (cursor.moveToNext())
        }
        place += "]}"
        cursor.close()
        db.close()
        // Each object is appended with a trailing comma, so two rows give ...{...},{...},]} and
        // the replace turns the final },]} into }]}. With no rows the text is {"allSites":[]} and
        // nothing is replaced.
        return place.replace("},]}", "}]}")
    }

    //    ROUTE RECORDS
    fun addRecord(record: RecordDataClass): Boolean {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(RECORDSTARTTIME, record.recordStartTime)
        values.put(RECORDSTOPTIME, record.recordStopTime)
        values.put(RECORDNAME, record.recordName)
        values.put(RECORDPATH, record.recordPath)

        val insertIntoDB = db.insert(TABLE_NAME_RECORDS, null, values)
        db.close()
        val success: Boolean = insertIntoDB != -1L
        return success
    }

    /**
     * Start times are compared as text, so newest-first holds only if the stored format sorts
     * lexically. Start and stop times go between plain quotes, while the name and path go through
     * JSONObject.quote.
     */
    fun getAllRecords(): String {
        val db = this.readableDatabase
        val cursor =
            db.rawQuery(
                "SELECT * FROM $TABLE_NAME_RECORDS ORDER BY $RECORDSTARTTIME DESC",
                null
            )

        var nameList = """{"allRecords":["""

        if (cursor != null && cursor.moveToFirst()) {
            do {
                val recordST = cursor.getString(cursor.getColumnIndex(RECORDSTARTTIME))
                val recordSP = cursor.getString(cursor.getColumnIndex(RECORDSTOPTIME))
                val rName = cursor.getString(cursor.getColumnIndex(RECORDNAME))
                val recordPath = cursor.getString(cursor.getColumnIndex(RECORDPATH))

                nameList += """{"recordStartTime":"$recordST","recordStopTime":"$recordSP","recordName":${JSONObject.quote(rName)},"recordPath":${JSONObject.quote(recordPath)}},"""

            } while (cursor.moveToNext())
        }
        nameList += "]}"
        cursor.close()
        db.close()
        // Removes the trailing comma after the last record, the same way getAllSites does.
        return nameList.replace("},]}", "}]}")
    }

    /**
     * Scans the records for one whose start time equals clickedRecordItem exactly, then deletes
     * every row with that start time through a bound argument and stops scanning. The result is
     * true whether or not a row matched.
     */
    fun deleteRecord(clickedRecordItem: String): Boolean {
        val db = this.readableDatabase
        val cursor = db.rawQuery("SELECT * FROM $TABLE_NAME_RECORDS", null)

        if (cursor != null && cursor.moveToFirst()) {
            do {
                val recordTime = cursor.getString(cursor.getColumnIndex(RECORDSTARTTIME))

                if (clickedRecordItem == recordTime) {
                    db.delete(TABLE_NAME_RECORDS, "RECORDSTARTTIME = ?", arrayOf(clickedRecordItem))
                    break
                }
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return true
    }

    /**
     * Same insert as addSite, except that favorite comes from the site instead of being set to 0,
     * so a marker keeps its flag.
     */
    fun addMarkerToDB(site: ToSeeDataMain): Boolean {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(ID, site.id)
        values.put(TITLE, site.title)
        values.put(LAT, site.lat)
        values.put(LNG, site.lng)
        values.put(CITY, site.city)
        values.put(CATEGORY, site.category)
        values.put(FAVORITE, site.favorite)
        values.put(SNIPPET, site.snippet)
        values.put(COMPANY, site.company)
        values.put(SCHOOL, site.school)
        val insertIntoDB = db.insert(TABLE_NAME_SITES, null, values)
        db.close()
        val success: Boolean = insertIntoDB != -1L
        return success
    }

    /**
     * Deletes by bare id, for callers that hold only the id and not a ToSeeDataMain.
     */
    fun deleteMarkerFromDB(id: Int): Boolean {
        val db = this.writableDatabase
        val deleteFromDB = db.delete(TABLE_NAME_SITES, "ID = $id", null)
        db.close() // Closing database connection

        val success: Boolean = deleteFromDB != -1
        return success
    }

    /**
     * Returns the path of the first record whose start time appears anywhere inside
     * readRecordItem, ignoring case, so the argument may be a longer label that contains the time.
     * Rows are read in table order. If nothing matches, location keeps its initial empty value.
     */
    fun getRecordRoute(readRecordItem: String): String {
        val db = this.readableDatabase
        var location = ""
        val cursor = db.rawQuery("SELECT * FROM $TABLE_NAME_RECORDS", null)

        if (cursor != null && cursor.moveToFirst()) {
            do {
                val recordTime = cursor.getString(cursor.getColumnIndex(RECORDSTARTTIME))
                val cont = readRecordItem.contains(recordTime, true)

                if (cont) {
                    location = cursor.getString(cursor.getColumnIndex(RECORDPATH))
                    break
                }
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return location
    }

    /**
     * Reports whether WhatToSee holds at least one row, not whether the file exists. On a fresh
     * install, the read first creates the empty tables through onCreate and then returns false.
     */
    fun checkDBExist(): Boolean {
        val db = this.readableDatabase
        val cursor = db.rawQuery("SELECT * FROM $TABLE_NAME_SITES", null)
        if (cursor.count > 0) {
            cursor.close()
            db.close()
            return true
        }
        if (cursor != null)
            cursor.close()
        db.close()
        return false
    }

}
