package br.com.brareria.tv

import android.view.KeyEvent
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 2, 3 and 7: pairing, resuming a saved station, and going back. */
class PairingTest : TvTest() {
    private val waiting = "Aguardando autorização pelo celular…"
    private val units = "Funerária Boa Esperança — selecione a unidade"

    /** What the phone does with the QR code's link: the portal's own page, with the funeral's code. */
    private fun phone(link: String, code: String): Int {
        val local = link.replace("https://memorial-portal.example", portal.url) + "&code=$code"
        return (URL(local).openConnection() as HttpURLConnection).responseCode
    }

    @Test fun phoneAuthorizesTheQrCodeAndTheStationOpens() {
        val tv = open().await(waiting)
        val first = tv.qr()!!
        assertTrue(first, first.startsWith("https://memorial-portal.example/ativar-tv/?device_id="))
        // A new QR is only accepted once it decodes to a link other than the first.
        tv.click("Gerar novo QR Code").until("a new code") { tv.qr().let { it != null && it != first } }
        val fresh = tv.qr()!!
        // The phone authorizes, so the app's next poll gets a token, saves it and opens the
        // station.
        assertEquals(200, phone(fresh, "esperanca"))
        tv.await(units)
        assertNotNull(tv.prefs.getString("station_token", null))
    }

    @Test fun deniedPairingShowsItsMessage() {
        val tv = open().await(waiting)
        // A wrong code is refused with 403, and the app reports it as denied.
        assertEquals(403, phone(tv.qr()!!, "ERRADO"))
        tv.await("Pareamento denied. Gere um novo QR Code.")
        assertTrue(tv.texts().contains("Ative esta TV pelo celular"))
    }

    @Test fun savedTokenReopensTheStation() {
        val tv = open(login = true).await(units)
        assertFalse(tv.texts().contains("Ative esta TV pelo celular"))
    }

    @Test fun refusedTokenIsDroppedAndPairingBegins() {
        val tv = open(token = "revogado").await(waiting)
        assertNull(tv.prefs.getString("station_token", null))
    }

    @Test fun closingWhileTheStationLoadsKeepsTheSavedToken() {
        val token = portal.login()
        // While the test holds the portal's data, the portal can't answer: the app is closed with the station loading.
        val first = synchronized(portal.data) { open(token = token).apply { run(500); close() } }
        // Gives the closed app time to answer the stalled request, so nothing it does afterwards
        // can touch the saved token.
        repeat(10) { Thread.sleep(50); first.run(100) }
        assertEquals(token, first.prefs.getString("station_token", null))
        // A new app with the kept token opens the station directly.
        open().await(units)
    }

    @Test fun backGoesFromMemorialToListToUnitsToPairing() {
        val tv = open(login = true).await(units).type("centro").click("Unidade Centro")
        tv.await("Rui Barbosa Neto").click("Rui Barbosa Neto").await("Camisa 10 para sempre.")
        // Each back goes up one screen; leaving the unit list clears unit_id, and leaving the
        // station clears its token.
        tv.key(KeyEvent.KEYCODE_BACK).await("Unidade Centro — selecione o falecido")
        assertFalse(tv.texts().any { "Camisa 10" in it })
        tv.key(KeyEvent.KEYCODE_BACK).await(units)
        assertNull(tv.prefs.getString("unit_id", null))
        tv.key(KeyEvent.KEYCODE_BACK).await(waiting)
        assertNull(tv.prefs.getString("station_token", null))
    }
}
