package br.com.brareria.tv

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import portal.PortalStub

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val portal = PortalStub().start()

    @After fun stop() = portal.stop()

    @Test fun launcherOpensThePairingScreenWithItsQrBox() {
        val tv = Tv(portal).await("Aguardando autorização pelo celular…")
        assertTrue(tv.texts().contains("Ative esta TV pelo celular"))
        assertTrue(tv.texts().contains("Gerar novo QR Code"))
        tv.close()
    }
}
