/*
 * Runs a small HTTP server on a free loopback port and feeds hand-built WebResourceRequests to
 * WebViewImageCache.shouldInterceptRequest, so the cache fetches from that server. serve registers
 * a canned answer per path. A daemon thread accepts each connection, records the hit and any
 * Cookie header, then writes that answer. request builds the request, with a URL that defaults to
 * base plus the path. stop closes the socket, which ends the accept loop, and each test must call
 * it.
 */
package com.reactnativecommunity.webview

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/**
 * Plays the app's WebView client, which hands each sub-resource request to WebViewImageCache,
 * and an HTTP server on 127.0.0.1 that answers them.
 */
class WebClient {
    /**
     * headers are extra response lines written in order; gate, when set, holds the reply until it
     * is counted down.
     */
    private class Answer(val status: Int, val contentType: String, val body: ByteArray, val headers: Array<out Pair<String, String>>, val gate: CountDownLatch?)

    // A plain socket server: it keeps header names as written, as real servers send them.
    private val socket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val answers = ConcurrentHashMap<String, Answer>()
    val webView = WebView(RuntimeEnvironment.getApplication())
    val base = "http://127.0.0.1:${socket.localPort}"

    /** How often the server was asked for each path, and the Cookie header it last got. */
    val hits = ConcurrentHashMap<String, Int>()
    val cookies = ConcurrentHashMap<String, String>()

    init {
        thread(isDaemon = true) {
            while (true) {
                // Closing the socket in stop makes accept throw, and that exception is the only
                // way out of the loop.
                val connection = try { socket.accept() } catch (closed: IOException) { break }
                // Connections are answered one at a time on this thread, so a gated answer also
                // stalls every later connection until its gate opens.
                connection.use { answer(it) }
            }
        }
    }

    private fun answer(connection: Socket) {
        val input = BufferedReader(InputStreamReader(connection.getInputStream(), Charsets.ISO_8859_1))
        // Takes the second word of the request line and drops the query, so
        // /_next/image?url=%2Fa.png&w=64 is counted under /_next/image.
        val path = input.readLine().split(" ")[1].substringBefore('?')
        // Reads header lines up to the blank line; names are lowercased so lookups ignore case,
        // and a repeated header keeps its last value.
        val headers = generateSequence { input.readLine()?.takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').lowercase() to it.substringAfter(':').trim() }
        hits.merge(path, 1, Int::plus)
        headers["cookie"]?.let { cookies[path] = it }
        // Paths never served get a 404 text answer.
        val answer = answers[path] ?: Answer(404, "text/plain", "not found".toByteArray(), emptyArray(), null)
        // The hit and cookie are recorded before this wait, so a test can see a request arrive
        // while its reply is still held.
        answer.gate?.await()
        val head = StringBuilder("HTTP/1.1 ${answer.status} X\r\nContent-Type: ${answer.contentType}\r\n")
        answer.headers.forEach { (name, value) -> head.append("$name: $value\r\n") }
        // Content-Length and Connection: close mark the body's end; use closes the socket after
        // this method returns.
        head.append("Content-Length: ${answer.body.size}\r\nConnection: close\r\n\r\n")
        connection.getOutputStream().apply { write(head.toString().toByteArray(Charsets.ISO_8859_1)); write(answer.body); flush() }
    }

    /** Serves the body at the path; with a gate, each answer waits until the gate opens. */
    fun serve(path: String, contentType: String, body: ByteArray, status: Int = 200, vararg headers: Pair<String, String>, gate: CountDownLatch? = null) {
        // A later serve for the same path replaces the answer only for requests that read it
        // afterwards; a reply already waiting on a gate keeps the answer it read.
        answers[path] = Answer(status, contentType, body, headers, gate)
    }

    /**
     * Calls the cache directly on the caller's thread; mainFrame, method and url let a test build
     * requests the cache should refuse.
     */
    fun request(
        path: String,
        headers: Map<String, String> = emptyMap(),
        method: String = "GET",
        mainFrame: Boolean = false,
        url: String = base + path
    ): WebResourceResponse? = WebViewImageCache.shouldInterceptRequest(webView, object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = headers
    })

    fun stop() = socket.close()
}
