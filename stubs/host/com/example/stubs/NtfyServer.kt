// Stand-in: replaces the ntfy pub/sub server (ntfy.sh) that FirestoreSyncManager talks to, so that runs here
// use this machine. A small working server on the JDK's com.sun.net.httpserver with just the calls the app makes:
//   POST /<topic>               publish the request body as a message (title from the Title header)
//   GET  /<topic>/json          stream, one JSON event a line, every message published while subscribed
//                               (a keepalive event each idle half second)
//   GET  /<topic>/json?poll=1   the topic's cached messages, one a line, then close
package com.example.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Start it with `NtfyServer().start()` (a free loopback port, 127.0.0.1), point the app at [baseUrl]
 * (system property `ntfy.base.url`) and end it with [stop].
 */
class NtfyServer {
    private class Subscriber(val topic: String) {
        val queue = LinkedBlockingQueue<String>()
    }

    // topic -> its messages, each kept as the JSON line that is sent out
    private val cache = HashMap<String, MutableList<String>>()
    private val subscribers = CopyOnWriteArrayList<Subscriber>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    @Volatile private var running = false

    /** `http://127.0.0.1:<port>`; only while started. */
    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "NtfyServer not started" }.address.port}"

    /** On [port], or a free one when it is 0: a run restarts the server on the port it had. */
    fun start(port: Int = 0): NtfyServer {
        val httpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        // A stream holds its thread for as long as the subscriber stays, so each exchange gets its own.
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "ntfy-stand-in").apply { isDaemon = true } }
        httpServer.executor = pool
        httpServer.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                // the client went away
            } finally {
                exchange.close()
            }
        }
        running = true
        httpServer.start()
        server = httpServer
        executor = pool
        return this
    }

    fun stop() {
        running = false
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** How many streams are open on [topic], so a run can wait until the app has subscribed. */
    fun subscriberCount(topic: String): Int = subscribers.count { it.topic == topic }

    private fun handle(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.trim('/').split('/')
        // Any first segment is one topic here; ntfy allows only letters, digits, dash and
        // underscore, at most 64, and splits commas into several topics.
        val topic = parts[0]
        // Only poll is read; ntfy also honours since and filter parameters.
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        when {
            topic.isEmpty() -> reply(exchange, 404, error(404, "page not found"))
            exchange.requestMethod == "POST" && parts.size == 1 -> publish(exchange, topic)
            exchange.requestMethod == "GET" && parts.size == 2 && parts[1] == "json" ->
                if (query["poll"] in setOf("1", "true", "yes")) poll(exchange, topic) else stream(exchange, topic)
            else -> reply(exchange, 404, error(404, "page not found"))
        }
    }

    private fun publish(exchange: HttpExchange, topic: String) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        // ntfy also takes the title from X-Title, ti or t, which are ignored here.
        val title = exchange.requestHeaders.getFirst("Title")
        // An empty body stays an empty message; ntfy would send the text triggered.
        val line = event("message", topic, body, title)
        synchronized(cache) {
            // Messages stay cached until the server stops; ntfy drops them after a cache duration,
            // twelve hours by default.
            cache.getOrPut(topic) { ArrayList() }.add(line)
            subscribers.filter { it.topic == topic }.forEach { it.queue.add(line) }
        }
        reply(exchange, 200, line + "\n")
    }

    private fun poll(exchange: HttpExchange, topic: String) {
        val lines = synchronized(cache) { cache[topic].orEmpty().toList() }
        reply(exchange, 200, lines.joinToString("") { it + "\n" }, "application/x-ndjson; charset=utf-8")
    }

    private fun stream(exchange: HttpExchange, topic: String) {
        val subscriber = Subscriber(topic)
        synchronized(cache) { subscribers.add(subscriber) }
        try {
            exchange.responseHeaders.add("Content-Type", "application/x-ndjson; charset=utf-8")
            exchange.sendResponseHeaders(200, 0)
            val out = exchange.responseBody
            var line: String? = event("open", topic, null, null)
            while (running) {
                if (line != null) {
                    out.write((line + "\n").toByteArray(Charsets.UTF_8))
                    out.flush()
                }
                // As ntfy does, an idle stream gets a keepalive event; writing it finds a subscriber that has gone
                line = subscriber.queue.poll(500, TimeUnit.MILLISECONDS) ?: event("keepalive", topic, null, null)
            }
        } finally {
            subscribers.remove(subscriber)
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, body: String, type: String = "application/json; charset=utf-8") {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun event(event: String, topic: String, message: String?, title: String?): String = buildString {
        append("{\"id\":").append(quote(UUID.randomUUID().toString().replace("-", "").take(12)))
        append(",\"time\":").append(System.currentTimeMillis() / 1000)
        append(",\"event\":").append(quote(event))
        append(",\"topic\":").append(quote(topic))
        if (message != null) append(",\"message\":").append(quote(message))
        if (title != null) append(",\"title\":").append(quote(title))
        append('}')
    }

    private fun error(http: Int, text: String) = "{\"http\":$http,\"error\":${quote(text)}}\n"

    private fun quote(s: String): String = buildString {
        append('"')
        for (c in s) {
            when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c == '\n' -> append("\\n")
                c == '\r' -> append("\\r")
                c == '\t' -> append("\\t")
                c < ' ' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
        }
        append('"')
    }
}
