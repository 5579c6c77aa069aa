// Stand-in of the memorial portal, which can't be had here: a small server on the JDK's HTTP server that
// answers what BrareriaApi calls, with the data of portal.json beside it. It is not the portal itself.
package portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class PortalStub(private val dir: File = File("stubs"), private val pairingLifetimeMs: Long = 10 * 60_000L) {
    /** The portal's data; a test may change it while the server runs. */
    val data = JSONObject(File(dir, "portal.json").readText())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val pairings = ConcurrentHashMap<String, Pairing>()
    private val tokens = ConcurrentHashMap<String, JSONObject>()

    private class Pairing(val pollToken: String, val started: Long) {
        @Volatile var status = "pending"
        @Volatile var token = ""
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): PortalStub {
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val api = "/wp-json/portal-tv/v1"
        when {
            ex.requestMethod == "POST" && path == "$api/pair/create" -> {
                val device = UUID.randomUUID().toString()
                val pairing = Pairing(UUID.randomUUID().toString(), System.currentTimeMillis())
                pairings[device] = pairing
                println("Portal: to authorize this TV, open $url/ativar-tv/?device_id=$device&code=<funeral code>")
                send(ex, 200, JSONObject().put("device_id", device).put("poll_token", pairing.pollToken)
                    .put("activation_url", "https://memorial-portal.example/ativar-tv/?device_id=$device"))
            }
            path == "/ativar-tv/" -> {
                val pairing = pairings[query["device_id"]]
                val funeral = funerals().firstOrNull { it.optString("code").equals(query["code"].orEmpty().trim(), ignoreCase = true) }
                when {
                    pairing == null || pairing.status != "pending" -> send(ex, 404, fail("Pareamento não encontrado."))
                    funeral == null -> { pairing.status = "denied"; send(ex, 403, fail("Código da funerária inválido.")) }
                    else -> {
                        pairing.token = issue(funeral)
                        pairing.status = "authorized"
                        send(ex, 200, JSONObject().put("success", true).put("message", "TV ativada para ${funeral.optString("name")}."))
                    }
                }
            }
            path == "$api/pair/status" -> {
                val pairing = pairings[query["device_id"]]
                if (pairing == null || pairing.pollToken != query["poll_token"]) return send(ex, 403, fail("Pareamento inválido."))
                if (pairing.status == "pending" && System.currentTimeMillis() - pairing.started > pairingLifetimeMs) pairing.status = "expired"
                val body = JSONObject().put("status", pairing.status)
                if (pairing.status == "authorized") body.put("token", pairing.token)
                send(ex, 200, body)
            }
            ex.requestMethod == "POST" && path == "$api/login" -> {
                val body = JSONObject(ex.requestBody.bufferedReader().readText().ifBlank { "{}" })
                val user = array("users").firstOrNull {
                    it.optString("username") == body.optString("username") && it.optString("password") == body.optString("password")
                }
                val funeral = user?.let { u -> funerals().firstOrNull { it.optInt("id") == u.optInt("funeral") } }
                if (funeral == null) send(ex, 401, fail("Usuário ou senha inválidos."))
                else send(ex, 200, JSONObject().put("success", true).put("token", issue(funeral)))
            }
            path.startsWith("/wp-json/") -> {
                val funeral = tokens[ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
                    ?: return send(ex, 401, fail("Sessão inválida. Ative novamente a TV."))
                val ours = array("memorials").filter { it.optInt("funeral") == funeral.optInt("id") }
                when {
                    path == "$api/station" -> send(ex, 200, JSONObject().put("funeral", JSONObject()
                        .put("name", funeral.optString("name")).put("branches", funeral.optJSONArray("branches") ?: JSONArray())))
                    path == "/wp-json/portal-native/v1/memorials" -> {
                        val term = query["search"].orEmpty().trim()
                        val found = ours.filter { it.optString("branch_id") == query["branch_id"] && it.optString("name").contains(term, ignoreCase = true) }
                        send(ex, 200, JSONObject().put("memorials", JSONArray(found.map(::published))))
                    }
                    path.startsWith("/wp-json/portal-native/v1/memorial/") -> {
                        val memorial = ours.firstOrNull { it.optString("id") == path.substringAfterLast('/') }
                        if (memorial == null) send(ex, 404, fail("Memorial não encontrado."))
                        else send(ex, 200, JSONObject().put("memorial", published(memorial)))
                    }
                    else -> send(ex, 404, fail("Rota não encontrada."))
                }
            }
            path.startsWith("/fotos/") && File(dir, path.removePrefix("/fotos/")).isFile -> {
                val bytes = File(dir, path.removePrefix("/fotos/")).readBytes()
                ex.responseHeaders.add("Content-Type", "image/png")
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
            else -> send(ex, 404, fail("Rota não encontrada."))
        }
    }

    private fun issue(funeral: JSONObject) = UUID.randomUUID().toString().also { tokens[it] = funeral }

    private fun funerals() = array("funerals")

    private fun array(name: String): List<JSONObject> = synchronized(data) {
        val list = data.optJSONArray(name) ?: JSONArray()
        List(list.length()) { list.getJSONObject(it) }
    }

    // The photo is served here, so its path becomes a link to this server.
    private fun published(memorial: JSONObject) = JSONObject(memorial.toString()).apply {
        if (optString("photo_url").startsWith("/")) put("photo_url", url + optString("photo_url"))
    }

    private fun fail(message: String) = JSONObject().put("success", false).put("message", message)

    private fun send(ex: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
