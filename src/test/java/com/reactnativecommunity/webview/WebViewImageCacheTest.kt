/*
 * Robolectric tests for WebViewImageCache, each run against its own WebClient server, which is
 * stopped after the test. They check that an answer is fetched once and then served from files
 * under filesDir/sample-media-v2, and which requests and answers make the cache return null. They
 * also check that concurrent requests for one URL share a download, that compressed bodies are
 * stored decoded, and that cookies flow both ways through CookieManager. The server's hits and
 * cookies maps show what actually reached the network.
 */
package com.reactnativecommunity.webview

import android.webkit.CookieManager
import android.webkit.WebResourceResponse
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.zip.GZIPOutputStream
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class WebViewImageCacheTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets a fresh server and
     * empty hits.
     */
    private val client = WebClient()
    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)

    @After
    fun stopServer() = client.stop()

    /**
     * Gzips a body in memory, so the decoded result can be compared with png.
     */
    private fun gzip(bytes: ByteArray) = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()

    @Test
    fun anImageIsFetchedOnceThenAnsweredFromDisk() {
        // The charset parameter is served so that the cached answer's mimeType can be checked as
        // plain image/png.
        client.serve("/_next/image", "image/png; charset=binary", png)
        val first = client.request("/_next/image?url=%2Fa.png&w=64", mapOf("Origin" to client.base))!!
        assertArrayEquals(png, first.data.readBytes())
        // A fresh download echoes the request's Origin and allows credentials.
        assertEquals(client.base, first.responseHeaders["Access-Control-Allow-Origin"])
        assertEquals("true", first.responseHeaders["Access-Control-Allow-Credentials"])
        val stored = File(client.webView.context.applicationContext.filesDir, "sample-media-v2").listFiles()!!
        // One cached image leaves exactly two files in the cache folder.
        assertEquals(2, stored.size)

        // A different Origin is sent here, and the disk answer ignores it.
        val again = client.request("/_next/image?url=%2Fa.png&w=64", mapOf("Origin" to "http://localhost:1"))!!
        // Still 1 hit, so the second answer came from disk and added a wildcard origin and a
        // one-year max-age of 31536000 seconds.
        assertEquals(1, client.hits["/_next/image"])
        assertEquals("image/png", again.mimeType)
        assertArrayEquals(png, again.data.readBytes())
        assertEquals("*", again.responseHeaders["Access-Control-Allow-Origin"])
        assertEquals("public, max-age=31536000", again.responseHeaders["Cache-Control"])

        // Once the site has a cookie, the disk answer leaves out Access-Control-Allow-Origin
        // entirely.
        CookieManager.getInstance().setCookie(client.base, "session=abc")
        val signedIn = client.request("/_next/image?url=%2Fa.png&w=64", mapOf("Origin" to "http://localhost:1"))!!
        assertNull(signedIn.responseHeaders["Access-Control-Allow-Origin"])
    }

    @Test
    fun vectorTilesAreCachedButNotTextAnswers() {
        // A .pbf path and a vector-tile content type each make an answer cacheable, while a JSON
        // body is never stored.
        client.serve("/tiles/3/4/5.pbf", "application/x-protobuf", png)
        client.serve("/maps/v1/3/4/5", "application/vnd.mapbox-vector-tile", png)
        client.serve("/tiles/3/4/6.pbf", "application/json", "{}".toByteArray())
        repeat(2) {
            assertArrayEquals(png, client.request("/tiles/3/4/5.pbf")!!.data.readBytes())
            assertEquals("application/vnd.mapbox-vector-tile", client.request("/maps/v1/3/4/5")?.mimeType)
            // The JSON answer is fetched and then refused on both rounds, giving it 2 hits against
            // 1 for each tile.
            assertNull(client.request("/tiles/3/4/6.pbf"))
        }
        assertEquals(mapOf("/tiles/3/4/5.pbf" to 1, "/maps/v1/3/4/5" to 1, "/tiles/3/4/6.pbf" to 2), client.hits)
    }

    @Test
    fun aUrlIsDownloadedByOneRequestAtATimeEvenAfterOneGivesUp() {
        val failing = CountDownLatch(1)
        // The first download is held and then answered with 500, so the first request gives up
        // without caching anything.
        client.serve("/img/slow.png", "image/png", png, 500, gate = failing)
        val first = thread { client.request("/img/slow.png") }
        // Waits until the first request has reached the server and so owns the URL's download.
        while (client.hits["/img/slow.png"] == null) Thread.sleep(10)
        val waiting = thread { client.request("/img/slow.png") }
        // Ends only once the second request waits on a monitor lock, which shows the cache holds
        // it behind the first instead of fetching in parallel.
        while (waiting.state != Thread.State.BLOCKED) Thread.sleep(10)
        val downloading = CountDownLatch(1)
        // Swapped in before the first reply is released, so the second request's download is the
        // one held by downloading.
        client.serve("/img/slow.png", "image/png", png, 200, gate = downloading)
        failing.countDown()
        first.join()
        // A second hit shows the waiting request started its own download after the first gave up.
        while (client.hits["/img/slow.png"] == 1) Thread.sleep(10)

        // A request that comes while the second download runs waits for it and reads the cached file.
        var late: WebResourceResponse? = null
        val newcomer = thread { late = client.request("/img/slow.png") }
        val deadline = System.currentTimeMillis() + 2000
        // The deadline keeps the test going if the newcomer never blocks; the hit count below
        // still decides the result.
        while (newcomer.state != Thread.State.BLOCKED && System.currentTimeMillis() < deadline) Thread.sleep(10)
        downloading.countDown()
        waiting.join()
        newcomer.join()
        // Still 2 hits: the newcomer never reached the server and read what the second download
        // stored.
        assertEquals(2, client.hits["/img/slow.png"])
        assertArrayEquals(png, late!!.data.readBytes())
    }

    @Test
    fun compressedBodiesAreStoredDecoded() {
        val text = "Brotli body of a cached image. ".repeat(20).toByteArray()
        // A Brotli-encoded test resource whose decoded form is text.
        val brotli = javaClass.classLoader!!.getResourceAsStream("brotli-body.br")!!.readBytes()
        client.serve("/img/header.png", "image/png", gzip(png), 200, "Content-Encoding" to "gzip")
        // Served without a Content-Encoding header, so the cache must recognise gzip from the
        // bytes themselves.
        client.serve("/img/magic.png", "image/png", gzip(png))
        client.serve("/img/brotli.png", "image/png", brotli, 200, "Content-Encoding" to "br")
        assertArrayEquals(png, client.request("/img/header.png")!!.data.readBytes())
        assertArrayEquals(png, client.request("/img/magic.png")!!.data.readBytes())
        assertArrayEquals(text, client.request("/img/brotli.png")!!.data.readBytes())
        // The repeat is answered from the stored file, which must already hold the decoded text.
        assertArrayEquals(text, client.request("/img/brotli.png")!!.data.readBytes())
    }

    @Test
    fun requestsAndAnswersThatAreNotInterceptedReturnNull() {
        client.serve("/images/a", "image/png", png)
        client.serve("/missing.png", "image/png", png, 404)
        client.serve("/photos/page", "text/html", "<html></html>".toByteArray())
        // Main-frame, POST, non-HTTP, Range and .json requests are refused before any fetch, as
        // the empty hits map below proves.
        assertNull(client.request("/images/a", mainFrame = true))
        assertNull(client.request("/images/a", method = "POST"))
        assertNull(client.request("/images/a", url = "ftp://127.0.0.1/images/a"))
        assertNull(client.request("/images/a", mapOf("Range" to "bytes=0-1")))
        assertNull(client.request("/api/data.json"))
        assertEquals(mapOf<String, Int>(), client.hits)
        // A 404 answer and a text/html answer each cost one fetch but still return null.
        assertNull(client.request("/missing.png"))
        assertNull(client.request("/photos/page"))
        assertEquals(mapOf("/missing.png" to 1, "/photos/page" to 1), client.hits)
    }

    @Test
    fun cookiesGoWithRequestsAndSetCookieIsStored() {
        client.serve("/avatars/me.png", "image/png", png, 200, "Set-Cookie" to "seen=1")
        // The WebView's cookie for the site is sent with the cache's own fetch.
        CookieManager.getInstance().setCookie(client.base, "session=abc")
        client.request("/avatars/me.png")
        assertEquals("session=abc", client.cookies["/avatars/me.png"])
        // The answer's Set-Cookie is written back into CookieManager.
        assertTrue(CookieManager.getInstance().getCookie(client.base + "/avatars/me.png").contains("seen=1"))

        // A Cookie header on the page's request is sent in place of CookieManager's; the server
        // drops the query, so it is recorded under the same path.
        client.request("/avatars/me.png?v=2", mapOf("Cookie" to "own=1"))
        assertEquals("own=1", client.cookies["/avatars/me.png"])
    }
}
