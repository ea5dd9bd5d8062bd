/*
 * Keeps the app's place data and pictures in local storage each time the service is started. A
 * background task seeds the database from bundled assets and a raw JSON resource when checkDBExist
 * reports false. It then fetches the to-see list into the database and the to-do list into a
 * private file. Back on the UI thread, it starts two background loops that fetch any missing
 * picture for each entry, and each loop ends by calling stopSelf.
 */
package com.selrotor.alphatravel.portugal.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.selrotor.alphatravel.portugal.R
import com.selrotor.alphatravel.portugal.database.DatabaseHandler
import com.selrotor.alphatravel.portugal.downloadBitmap
import com.selrotor.alphatravel.portugal.saveBitmap
import com.selrotor.alphatravel.portugal.whattosee.ToSeeDataMain
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.lang.Double.parseDouble
import java.lang.Integer.parseInt
import java.net.URL

class ServiceInitialSetup : Service() {



    /**
     * Set in onStartCommand before any work starts; writeDataToDB dereferences it with !!, so it
     * must be set before that method runs.
     */
    var dbHandler: DatabaseHandler? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        dbHandler = DatabaseHandler(this)
        // A failed fetch (offline, an error answer or invalid JSON) ends this task, and the
        // service stops itself then too.
        doAsync({ e -> e.printStackTrace(); stopSelf() }) {
            // The bundled seed runs only when checkDBExist is false, while the remote fetch below
            // runs on every start.
            if (!dbHandler!!.checkDBExist()) { // if checkDBExist = false

                copyAssets()


                val apiRawData = getResources().openRawResource(R.raw.alphatravel_to_see_raw).bufferedReader().use { it.readText() }

                val apiListsRaw = JSONObject(apiRawData).getJSONArray(getString(R.string.tag_whattosee)) //gets the array inside the initial JSONObject
                writeDataToDB(apiListsRaw)

            }

            //GETS A DIFFERENT JSON FROM THE INTERNET AND WRITES IT TO THE DATABASE
            val apiDataToSee = URL(getString(R.string.url_json_to_see)).readText()
            val apiListsToSee = JSONObject(apiDataToSee).getJSONArray(getString(R.string.tag_whattosee))

            writeDataToDB(apiListsToSee)


            // The to-do list goes into no database table; its raw text is kept as a file named by
            // json_file_whattodo, and its array only drives the picture downloads.
            val apiDataToDo = URL(getString(R.string.url_json_to_do)).readText()
            val apiListsToDo = JSONObject(apiDataToDo).getJSONArray(getString(R.string.tag_whattodo))

            uiThread {
                saveFile(apiDataToDo, getString(R.string.json_file_whattodo))


                //getting pic urls from API and doing networking in Background
                it.doAsync {

                    val length = apiListsToSee.length()

                    // For an empty array the range 0..-1 is empty, so nothing is fetched.
                    for (i in 0..(length - 1)) {
                        val obj_place = apiListsToSee.getJSONObject(i)

                        val siteId = obj_place.getString("id")

                        // To-see pictures end in "s.jpg" and to-do pictures in ".jpg", so id 7
                        // gives 7s.jpg and 7.jpg and the two lists never write to the same file.
                        var destinationFile = siteId + "s.jpg"

                        // Pictures already on disk are skipped, so a restart downloads only what
                        // is missing.
                        if (!checkFileExist(destinationFile)) {
                            var bmp = it.downloadBitmap(getString(R.string.url_data_whattosee), siteId + "s")
                            saveBitmap(bmp, destinationFile)

                        }

                    }
                    uiThread {
                        stopSelf()
                    }
                }


                //getting pic urls from API and doing networking in Background
                it.doAsync {

                    val length = apiListsToDo.length()

                    for (i in 0..(length - 1)) {
                        val obj_place = apiListsToDo.getJSONObject(i);

                        val siteId = obj_place.getString("id");

                        var destinationFile = siteId + ".jpg";

                        if (!checkFileExist(destinationFile)) {
                            var bmp = it.downloadBitmap(getString(R.string.url_data_whattodo), siteId)

                            saveBitmap(bmp, destinationFile)

                        }
                    }

                    uiThread {
                        stopSelf()
                    }
                }
            }
        }
        // START_STICKY asks the system to restart the service after it is killed, which runs the
        // whole sync again from the top.
        return Service.START_STICKY;
    }







    private fun checkFileExist(fileName: String): Boolean {

        // getFileStreamPath resolves the name in the same private files directory that
        // openFileOutput and copyAssets write to.
        val file = baseContext.getFileStreamPath(fileName)
        return file.exists()


    }



    private fun copyAssets() {

        val assetManager = getAssets()
        val files = assetManager.list("alphatravel")

        // A null or empty asset listing copies nothing.
        if (files != null && files.size != 0) {

            for (filename in files.indices) {

                val inputStream = assetManager.open("alphatravel/" + files[filename])
                // Each asset keeps its name and replaces any file of that name in filesDir.
                val fileOutputStream = FileOutputStream(File(filesDir, files[filename]))
                try {
                    inputStream.copyTo(fileOutputStream, 1024)
                } finally {
                    inputStream.close()
                    fileOutputStream.flush()
                    fileOutputStream.close()
                }


            }
        }
    }


    private fun writeDataToDB(apiLists: JSONArray) { //Obtain the JSONArray in the parameter. Data from the "whatToSee" API is iterated and written to a ToSeeDataMain and then to the database

        // One ToSeeDataMain is reused for every row, and every field is overwritten before each
        // updateSite call, so no value carries over from the previous row.
        val data_place = ToSeeDataMain()

        for (i in 0..(apiLists.length() - 1)) {
            val obj_place = apiLists.getJSONObject(i)

            val reading_obj_id = obj_place.getString("id")
            // Ids, lat and lng arrive as strings and are parsed, so "id":"12" and "lat":"38.72"
            // give 12 and 38.72, while a non-numeric value throws and ends the task.
            val obj_id = parseInt(reading_obj_id)

            val obj_title = obj_place.getString("title")

            val reading_obj_lat = obj_place.getString("lat")
            val obj_lat = parseDouble(reading_obj_lat)

            val reading_obj_lng = obj_place.getString("lng")
            val obj_lng = parseDouble(reading_obj_lng)

            val obj_city = obj_place.getString("city")

            val obj_category = obj_place.getString("category")

            val obj_snippet = obj_place.getString("snippet")

            val obj_company = obj_place.getString("company")

            val obj_school = obj_place.getString("school")

            data_place.id = obj_id
            data_place.title = obj_title
            data_place.lat = obj_lat
            data_place.lng = obj_lng
            data_place.city = obj_city
            data_place.category = obj_category
            data_place.snippet = obj_snippet
            data_place.company = obj_company
            data_place.school = obj_school

            dbHandler!!.updateSite(data_place) //add data to database

        }
    }



    private fun saveFile(data: String, fileName: String) {

        try {

            val outputStream = openFileOutput(fileName, Context.MODE_PRIVATE)
            // toByteArray encodes the text as UTF-8, and MODE_PRIVATE replaces any existing file.
            outputStream.use { it.write(data.toByteArray()) }


        } catch (e: Exception) {
            // Write errors are only printed, so the picture downloads that follow still start.
            e.printStackTrace()
        }
    }


    /**
     * Binding is refused; the service can only be started.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {

    }
}
