/*
 * Wraps a JSON HTTP service for a TV client: device pairing, password login, loading the station's
 * units, and listing or fetching memorials. Every public call goes through request, which runs on
 * the IO dispatcher, sends GET or POST depending on whether a payload is given, and turns a
 * non-2xx status or success=false into an IllegalStateException. The token from pairStatus or
 * login is passed as the bearer token to station, memorials and memorial. asMemorial maps memorial
 * JSON into Memorial values.
 */
package br.com.brareria.tv

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class BrareriaApi {
    /**
     * Endpoint paths are appended to this root, which comes from the JVM property when it is set
     * and otherwise from the built-in default.
     */
    private val base = System.getProperty("brareria.api", "https://memorial-portal.example/wp-json")

    private suspend fun request(url: String, token: String? = null, payload: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = if (payload == null) "GET" else "POST"
            conn.connectTimeout = 12000
            conn.readTimeout = 16000
            // With redirects off, a 3xx status falls outside 200..299 and is raised as an error.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Accept", "application/json")
            token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            if (payload != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = conn.responseCode
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            // An error response with no body has a null errorStream and becomes "{}", so the
            // message falls back to "HTTP <status>"; a body that is not JSON makes JSONObject
            // throw instead.
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{}"
            val obj = JSONObject(body)
            // A missing success field counts as true, so only an explicit false fails a 2xx reply.
            if (status !in 200..299 || !obj.optBoolean("success", true)) {
                throw IllegalStateException(obj.optString("message").ifBlank { obj.optString("error", "HTTP $status") })
            }
            obj
        } finally {
            // The finally block releases the connection on both normal return and thrown errors.
            conn.disconnect()
        }
    }

    suspend fun createPair(): PairSession {
        val obj = request("$base/portal-tv/v1/pair/create", payload = JSONObject())
        val activationUrl = obj.optString("activation_url")
        // Only activation links on the service's own host are accepted
        require(activationUrl.startsWith("https://memorial-portal.example/")) { "URL de ativação não autorizada" }
        // getString throws if device_id or poll_token is absent, so a partial reply never yields a
        // session.
        return PairSession(obj.getString("device_id"), obj.getString("poll_token"), activationUrl)
    }

    /**
     * Null means the pairing is still undecided; this also covers an authorized reply whose token
     * is blank.
     */
    suspend fun pairStatus(pair: PairSession): String? {
        val device = URLEncoder.encode(pair.deviceId, "UTF-8")
        val poll = URLEncoder.encode(pair.pollToken, "UTF-8")
        val obj = request("$base/portal-tv/v1/pair/status?device_id=$device&poll_token=$poll")
        return when (obj.optString("status")) {
            "authorized" -> obj.optString("token").takeIf { it.isNotBlank() }
            "expired", "denied" -> throw IllegalStateException("Pareamento ${obj.optString("status")}. Gere um novo QR Code.")
            else -> null
        }
    }

    suspend fun login(username: String, password: String): String {
        val body = JSONObject().put("username", username).put("password", password)
        return request("$base/portal-tv/v1/login", payload = body).getString("token")
    }

    suspend fun station(token: String): Funeral {
        val funeral = request("$base/portal-tv/v1/station", token).getJSONObject("funeral")
        // The head office is always inserted first with id 0, followed by the branches in reply
        // order; a branch without an id also gets 0 from optInt.
        val units = mutableListOf(UnitItem(0, "Matriz — ${funeral.optString("name")}"))
        funeral.optJSONArray("branches")?.let { arr ->
            for (i in 0 until arr.length()) {
                val b = arr.getJSONObject(i)
                units.add(UnitItem(b.optInt("id"), b.optString("name")))
            }
        }
        return Funeral(funeral.optString("name"), units)
    }

    suspend fun memorials(token: String, branchId: Int, search: String = ""): List<Memorial> {
        // A blank search leaves the parameter out; otherwise it is form-encoded, so "São Paulo"
        // becomes "S%C3%A3o+Paulo".
        val term = if (search.isBlank()) "" else "&search=" + URLEncoder.encode(search, "UTF-8")
        val arr = request("$base/portal-native/v1/memorials?branch_id=$branchId$term", token).getJSONArray("memorials")
        return List(arr.length()) { arr.getJSONObject(it).asMemorial() }
    }

    suspend fun memorial(token: String, id: Int): Memorial {
        val obj = request("$base/portal-native/v1/memorial/$id", token).getJSONObject("memorial")
        return obj.asMemorial()
    }

}

private fun JSONObject.asMemorial(): Memorial {
    // A missing messages array yields an empty list, and missing author or text fields become
    // empty strings.
    val messages = optJSONArray("messages")
        ?.let { list ->
            (0 until list.length()).map { index ->
                val item = list.getJSONObject(index)
                Tribute(item.optString("author"), item.optString("text"))
            }
        }
        .orEmpty()
    val slides = optJSONArray("slides")
        ?.let { array ->
            (0 until array.length())
                .map { index -> array.optString(index) }
                .filter { it.startsWith("https://", ignoreCase = true) }
                .distinct()
        }
        .orEmpty()
    return Memorial(
        id = optInt("id"),
        name = optString("name"),
        birthDate = optString("birth_date"),
        deathDate = optString("death_date"),
        photoUrl = optString("photo_url"),
        memorialUrl = optString("memorial_url"),
        musicUrl = optString("music_url"),
        messages = messages,
        slides = slides,
    )
}
