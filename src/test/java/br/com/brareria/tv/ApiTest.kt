package br.com.brareria.tv

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import portal.PortalStub

/** Job 8, and the rules that BrareriaApi holds on every call. */
class ApiTest {
    // A portal that answers each request as the test last said, for the answers the stand-in never gives.
    private var status = 200
    /**
     * What the next request gets and what the last one sent. They are fields because the server's
     * handler runs on another thread and reads them on every request.
     */
    private var body = "{}"
    private var seen = ""
    /**
     * Port 0 lets the system pick a free port; the real port is read back in api().
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            seen = "${ex.requestURI} ${ex.requestHeaders.getFirst("Authorization")}"
            // A 302 comes with a Location header, so a client that follows redirects would go
            // elsewhere and not report the status.
            if (status == 302) ex.responseHeaders.add("Location", "/wp-json/elsewhere")
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer there is no body; an empty body is never written.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
            ex.close()
        }
        start()
    }

    /**
     * The property is set before the api is built, so every api from here uses this base.
     */
    private fun api(base: String = "http://127.0.0.1:${server.address.port}"): BrareriaApi {
        System.setProperty("brareria.api", "$base/wp-json")
        return BrareriaApi()
    }

    /**
     * Sets the canned answer, then builds an api pointed at the local server.
     */
    private fun answer(status: Int, body: String): BrareriaApi {
        this.status = status
        this.body = body
        return api()
    }

    /**
     * Fails the test unless the call throws IllegalStateException; a success or any other
     * exception fails it.
     */
    private fun failure(call: suspend () -> Any?): String? =
        assertThrows(IllegalStateException::class.java) { runBlocking { call() } }.message

    /**
     * Frees the port after each test.
     */
    @After fun stop() = server.stop(0)

    @Test fun loginGivesThePortalsTokenOrItsRefusal() {
        val portal = PortalStub().start()
        try {
            // A wrong password must come back as the portal's own message, not as a status code.
            val token = runBlocking { api(portal.url).login("recepcao", "flores-2026") }
            assertEquals("Funerária Boa Esperança", runBlocking { api(portal.url).station(token) }.name)
            assertEquals("Usuário ou senha inválidos.", failure { api(portal.url).login("recepcao", "errada") })
        } finally {
            portal.stop()
        }
    }

    /**
     * The message is used if it is not blank, then error, then "HTTP" and the status. A 200 with
     * success false still fails with its message, and a 302 is reported as a failure.
     */
    @Test fun failedRequestsRaiseThePortalsMessageElseErrorElseTheStatus() {
        assertEquals("fora do ar", failure { answer(503, """{"message": "fora do ar", "error": "e"}""").station("t") })
        assertEquals("token_invalido", failure { answer(401, """{"message": " ", "error": "token_invalido"}""").station("t") })
        assertEquals("HTTP 500", failure { answer(500, "").station("t") })
        assertEquals("recusado", failure { answer(200, """{"success": false, "message": "recusado"}""").login("u", "p") })
        assertEquals("HTTP 302", failure { answer(302, "").station("t") })
    }

    @Test fun stationSendsTheBearerTokenAndPutsTheHeadOfficeFirst() {
        // A funeral with one branch: the head office is added in front as id 0, named "Matriz — "
        // plus the funeral's name.
        val api = answer(200, """{"funeral": {"name": "Boa Paz", "branches": [{"id": 4, "name": "Centro"}]}}""")
        val funeral = runBlocking { api.station("abc") }
        assertEquals("/wp-json/portal-tv/v1/station Bearer abc", seen)
        assertEquals(listOf(UnitItem(0, "Matriz — Boa Paz"), UnitItem(4, "Centro")), funeral.units)
    }

    /**
     * An activation link on any host other than the portal's is refused with
     * IllegalArgumentException.
     */
    @Test fun pairingAcceptsOnlyThePortalsLinksAndReadsEachStatus() {
        val offHost = """{"device_id": "d", "poll_token": "p", "activation_url": "https://memorial-portal.example.evil/ativar"}"""
        assertThrows(IllegalArgumentException::class.java) { runBlocking { answer(200, offHost).createPair() } }
        val pair = PairSession("d 1", "p&2", "https://memorial-portal.example/ativar-tv/?device_id=d")
        assertNull(runBlocking { answer(200, """{"status": "pending"}""").pairStatus(pair) })
        // Poll parameters are form-encoded ("d 1" becomes d+1 and "p&2" becomes p%262), and no
        // Authorization header is sent.
        assertEquals("/wp-json/portal-tv/v1/pair/status?device_id=d+1&poll_token=p%262 null", seen)
        // An authorized status with a blank token is treated like pending.
        assertNull(runBlocking { answer(200, """{"status": "authorized", "token": " "}""").pairStatus(pair) })
        assertEquals("tv-1", runBlocking { answer(200, """{"status": "authorized", "token": "tv-1"}""").pairStatus(pair) })
        // Expired and other final states fail with the status word placed in the message.
        assertEquals("Pareamento expired. Gere um novo QR Code.", failure { answer(200, """{"status": "expired"}""").pairStatus(pair) })
    }

    /**
     * Slides keep only https links, whatever the case of the scheme, and drop repeats. Of the
     * four, only 1.jpg and 2.jpg remain.
     */
    @Test fun memorialsAreReadLenientlyAndSearchedByTerm() {
        val slides = """["https://a/1.jpg", "HTTPS://a/2.jpg", "http://a/3.jpg", "https://a/1.jpg"]"""
        val list = runBlocking { answer(200, """{"memorials": [{"id": 9, "slides": $slides}]}""").memorials("t", 3, "José Maria") }
        // The search term is form-encoded in UTF-8, and the token goes as a bearer header.
        assertEquals("/wp-json/portal-native/v1/memorials?branch_id=3&search=Jos%C3%A9+Maria Bearer t", seen)
        assertEquals(listOf(Memorial(9, "", "", "", "", "", "", emptyList(), listOf("https://a/1.jpg", "HTTPS://a/2.jpg"))), list)
        // A blank search leaves out the search parameter. api() reuses the last canned answer.
        runBlocking { api().memorials("t", 3, "  ") }
        assertEquals("/wp-json/portal-native/v1/memorials?branch_id=3 Bearer t", seen)
        // A message without text gets an empty string.
        val one = runBlocking { answer(200, """{"memorial": {"messages": [{"author": "Ana"}]}}""").memorial("t", 9) }
        assertEquals(listOf(Tribute("Ana", "")), one.messages)
    }

    /**
     * "12/03/2026 às 10h" is long enough, but its fifth character is not a dash, so it comes back
     * unchanged.
     */
    @Test fun formatDateLeavesATextThatIsNoIsoDate() {
        assertEquals("ontem", "ontem".formatDate())
        assertEquals("12/03/2026 às 10h", "12/03/2026 às 10h".formatDate())
    }
}
