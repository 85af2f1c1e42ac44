/*
 * Runs an image and a vector tile through WebViewImageCache as the WebView client would, with a
 * local server behind them. The image is requested twice and the tile once. Each answer is
 * labelled "server" if the server's hit count for that path rose during the request, and "disk
 * cache" otherwise.
 */
package com.reactnativecommunity.webview

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Does the WebView client's part for WebViewImageCache: a server on 127.0.0.1 answers an
 * image and a vector tile, and each request is handed to the cache as the client hands it.
 */
@RunWith(RobolectricTestRunner::class)
class ImageCacheExample {
    @Test
    fun imageAndTileCache() {
        val client = WebClient()
        // Distinct sizes (2048 and 5120 bytes) let each printed byte count be matched to its body.
        client.serve("/images/logo.png", "image/png", ByteArray(2048) { it.toByte() })
        client.serve("/tiles/12/2633/1606.pbf", "application/x-protobuf", ByteArray(5120) { (it * 7).toByte() })
        for (path in listOf("/images/logo.png", "/images/logo.png", "/tiles/12/2633/1606.pbf")) {
            val asked = client.hits[path] ?: 0
            // Each request carries an Origin header set to the server's own base URL.
            val response = client.request(path, mapOf("Origin" to client.base))!!
            val from = if ((client.hits[path] ?: 0) > asked) "server" else "disk cache"
            println("GET $path -> from $from, ${response.mimeType}, ${response.data.readBytes().size} bytes, headers ${response.responseHeaders.toSortedMap()}")
        }
        // The final hit counts show how many requests reached the server for each path.
        println("server asked: ${client.hits}")
        client.stop()
    }
}
