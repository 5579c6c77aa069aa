/*
 * Checks that the leanback launcher intent points at MainActivity, and that the app opens on the
 * pairing screen with a QR code of the activation link.
 */
package br.com.brareria.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** Job 1: the TV launcher starts MainActivity, which opens on the pairing screen. */
class StartTest : TvTest() {
    @Test fun launcherOpensThePairingScreenWithItsQrBox() {
        val context = RuntimeEnvironment.getApplication()
        // Only a leanback launcher entry is looked up, as a TV launcher would.
        val launch = context.packageManager.getLeanbackLaunchIntentForPackage(context.packageName)
        assertEquals(MainActivity::class.java.name, launch?.component?.className)
        val tv = open().await("Aguardando autorização pelo celular…")
        assertTrue(tv.texts().contains("Ative esta TV pelo celular"))
        assertTrue(tv.qr()!!.startsWith("https://memorial-portal.example/ativar-tv/"))
    }
}
