// Stand-in for the app's content server and for the directions service, on this machine: serves the files
// under stubs/server/data (the to-see and to-do lists, images, descriptions) and answers a directions request
// with a computed straight-line route. Started in-process by the tests and by the start command.
package com.selrotor.alphatravel.portugal.stubs

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil
import com.google.maps.android.SphericalUtil
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object ContentServer {
    private val root = File("stubs/server/data")
    private val kmPerHour = mapOf("walking" to 5.0, "bicycling" to 15.0, "transit" to 30.0, "driving" to 50.0)

    fun start(port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.replace(Regex("/+"), "/")
            if (path.endsWith("/directions/json")) {
                answer(exchange, 200, directions(query(exchange.requestURI.rawQuery)).toByteArray())
            } else {
                val file = File(root, path)
                if (file.isFile && file.canonicalPath.startsWith(root.canonicalPath)) answer(exchange, 200, file.readBytes())
                else answer(exchange, 404, "not found".toByteArray())
            }
        }
        server.start()
        return server
    }

    private fun answer(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun query(raw: String?): Map<String, String> =
        (raw ?: "").split("&").filter { "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") }

    private fun point(text: String): LatLng {
        val (lat, lng) = text.split(",").map { it.toDouble() }
        return LatLng(lat, lng)
    }

    /** One leg of one step from origin to destination; no route when they are the same point. */
    fun directions(params: Map<String, String>): String {
        val origin = point(params.getValue("origin"))
        val destination = point(params.getValue("destination"))
        val routes = JSONArray()
        if (origin != destination) {
            val meters = SphericalUtil.computeDistanceBetween(origin, destination)
            val minutes = Math.round(meters / 1000 / kmPerHour.getValue(params["mode"] ?: "driving") * 60)
            val step = JSONObject().put("polyline", JSONObject().put("points", PolyUtil.encode(listOf(origin, destination))))
            val leg = JSONObject()
                .put("distance", JSONObject().put("text", String.format(Locale.US, "%.1f km", meters / 1000)))
                .put("duration", JSONObject().put("text", "$minutes mins"))
                .put("steps", JSONArray().put(step))
            routes.put(JSONObject().put("legs", JSONArray().put(leg)).put("warnings", JSONArray()))
        }
        return JSONObject().put("routes", routes).toString()
    }
}
