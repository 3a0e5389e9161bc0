/*
 * Backend replacement (a stand-in, not the real server): a small in-memory HTTP server that
 * answers every KratApi endpoint and the event stream the app opens at SSE_BASE, doing the real
 * work on seed data. Tests start it in-process (KratStub.start(0)); alone it runs with
 * `mvn -q test-compile exec:java -Dexec.mainClass=stubs.KratStubKt -Dexec.classpathScope=test -Dstub.port=8080`.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.belvevia.app.data.api.BookingBody
import ru.belvevia.app.data.api.LoginBody
import ru.belvevia.app.data.api.RegisterBody

class HttpError(val code: Int, val error: String) : Exception(error)

class KratStub private constructor(private val server: HttpServer) {
    val base: String get() = "http://127.0.0.1:${server.address.port}/"
    val state = StubState()
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    private val streams = mutableListOf<Stream>()
    /** Runs with the request's path before each API reply leaves; a test holds a reply in it, as a slow network would. */
    @Volatile var beforeReply: (String) -> Unit = {}
    private val ticker = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stub-sse-ping").apply { isDaemon = true } }

    private class Stream(val page: String) {
        val queue = LinkedBlockingQueue<String>()
    }

    init {
        server.createContext("/") { ex ->
            try {
                route(ex)
            } catch (e: HttpError) {
                send(ex, e.code, """{"ok":false,"error":"${e.error}"}""")
            } catch (e: Exception) {
                send(ex, 400, """{"ok":false,"error":"bad_request"}""")
            } finally {
                ex.close()
            }
        }
        ticker.scheduleAtFixedRate({ synchronized(streams) { streams.forEach { it.queue.add(": ping\n\n") } } }, 1, 1, TimeUnit.SECONDS)
    }

    /** The pages of the streams open now. */
    fun openPages(): List<String> = synchronized(streams) { streams.map { it.page } }

    fun stop() {
        ticker.shutdownNow()
        server.stop(0)
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val q = parse(ex.requestURI.rawQuery)
        val post = ex.requestMethod == "POST"
        val body = if (post) ex.requestBody.readBytes().decodeToString() else ""
        if (path == "/sse/") return stream(ex, q["page"] ?: "other")
        if (path.startsWith("/media/")) return image(ex)
        val p = path.removePrefix("/api/").trimEnd('/').split('/')
        val s = state
        val reply: String = synchronized(s) {
            fun user() = s.userFor(ex.requestHeaders.getFirst("Authorization"))
            when {
                post && p == listOf("auth", "login") -> json.encodeToString(json.decodeFromString<LoginBody>(body).let { s.login(it.username, it.password) })
                post && p == listOf("auth", "register") -> json.encodeToString(json.decodeFromString<RegisterBody>(body).let { s.register(it.username, it.password) })
                p == listOf("me") -> json.encodeToString(s.me(user()))
                p == listOf("listings") -> json.encodeToString(s.listings(q))
                p.size == 2 && p[0] == "object" -> json.encodeToString(s.detail(p[1]))
                p.size == 3 && p[0] == "object" && p[2] == "availability" ->
                    json.encodeToString(s.availability(p[1], q["check_in"] ?: "", q["check_out"] ?: ""))
                post && p.size == 3 && p[0] == "object" && p[2] == "book-json" ->
                    json.encodeToString(s.book(user(), p[1], json.decodeFromString<BookingBody>(body)))
                p == listOf("favorites") -> json.encodeToString(s.favorites(user()))
                post && p.size == 3 && p[0] == "rt" && p[1] == "fav" -> json.encodeToString(s.toggleFavorite(user(), p[2]))
                p == listOf("my-bookings") -> json.encodeToString(s.myBookings(user()))
                p == listOf("host-overview") -> json.encodeToString(s.hostOverview(user()))
                post && p.size == 3 && p[0] == "booking" && p[2] == "status" ->
                    json.encodeToString(s.setStatus(user(), p[1].toInt(), parse(body)["status"] ?: ""))
                p == listOf("threads") -> json.encodeToString(s.threads(user()))
                p.size == 3 && p[0] == "rt" && p[1] == "chat" && p[2].all { it.isDigit() } ->
                    json.encodeToString(s.chat(user(), p[2].toInt(), q["since"]?.toIntOrNull() ?: 0))
                post && p == listOf("rt", "chat", "send") -> parse(body).let { f ->
                    json.encodeToString(s.send(user(), f["thread_id"]?.toIntOrNull() ?: 0, f["text"] ?: ""))
                }
                post && p == listOf("rt", "chat", "typing") -> json.encodeToString(s.typing(user(), parse(body)["thread_id"]?.toIntOrNull() ?: 0))
                p == listOf("rt", "notifications") -> json.encodeToString(s.notifications(user(), q["since"]?.toIntOrNull() ?: 0))
                else -> throw HttpError(404, "not_found")
            }
        }
        beforeReply(path)
        send(ex, 200, reply)
    }

    private fun parse(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun send(ex: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** A small plain image for every cover path. */
    private fun image(ex: HttpExchange) {
        val img = BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB)
        val rgb = 0x808080 or (ex.requestURI.path.hashCode() and 0x7F7F7F)
        for (x in 0 until 8) for (y in 0 until 6) img.setRGB(x, y, rgb)
        val bytes = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        ex.responseHeaders.add("Content-Type", "image/png")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** One connection per client; pings keep it alive and find closed ones. */
    private fun stream(ex: HttpExchange, page: String) {
        val me = Stream(page)
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        synchronized(streams) { streams += me }
        ex.responseBody.apply { write(": open\n\n".toByteArray()); flush() }
        presence(page)
        try {
            while (true) {
                val chunk = me.queue.take()
                ex.responseBody.write(chunk.toByteArray())
                ex.responseBody.flush()
            }
        } catch (_: Exception) {
        } finally {
            synchronized(streams) { streams -= me }
            presence(page)
        }
    }

    /** Tells everyone on a listing's page how many are viewing it now. */
    private fun presence(page: String) {
        if (!page.startsWith("object:")) return
        synchronized(streams) {
            val here = streams.filter { it.page == page }
            val data = buildJsonObject { put("slug", page.removePrefix("object:")); put("viewers", here.size) }
            here.forEach { it.queue.add("event: presence\ndata: $data\n\n") }
        }
    }

    companion object {
        fun start(port: Int): KratStub {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
            return KratStub(server).also { server.start() }
        }
    }
}

fun main(args: Array<String>) {
    val stub = KratStub.start(args.firstOrNull()?.toInt() ?: System.getProperty("stub.port", "8080").toInt())
    println("Backend replacement on ${stub.base} (pass -Dapi.base=${stub.base} to the app)")
    Thread.currentThread().join()
}
