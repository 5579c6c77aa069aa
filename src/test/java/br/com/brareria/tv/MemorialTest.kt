package br.com.brareria.tv

import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Job 6: the memorial screen. */
class MemorialTest : TvTest() {
    /**
     * The unit's name serves both as search text and as the button to press; the screen counts as
     * open once its tributes heading shows.
     */
    private fun openMemorial(unit: String, name: String): Tv =
        open(login = true).await("selecione a unidade").type(unit).click(unit).click(name).await("M E N S A G E N S")

    @Test fun memorialShowsItsDetailsTurnsItsTributesAndReloads() {
        val tv = openMemorial("Matriz — Funerária Boa Esperança", "Maria Aparecida Souza")
        // Dates show day-first with a dash between them, and tributes show in curly quotes.
        assertTrue(tv.texts().containsAll(listOf("Funerária Boa Esperança / Matriz — Funerária Boa Esperança",
            "Maria Aparecida Souza", "12/03/1941   —   10/12/2026", "“Vó, seu colo foi o lugar mais seguro do mundo.”", "Ana, neta")))
        assertEquals("https://memorial-portal.example/memorial/maria-aparecida-souza", tv.qr())
        // Moves the app's clock 12 s so the next tribute comes into view.
        tv.run(12_000)
        tv.await("“Obrigado por cada domingo à mesa.”")
        val tribute = JSONObject().put("author", "Primos de Minas").put("text", "Saudade que não cabe no peito.")
        synchronized(portal.data) { portal.data.getJSONArray("memorials").getJSONObject(0).getJSONArray("messages").put(tribute) }
        // 75 s of the app's clock are allowed for the reload to bring in the tribute added above.
        tv.await("“Saudade que não cabe no peito.”", ms = 75_000)
    }

    private val music = DataSource.toDataSource("https://memorial-portal.example/musicas/ave-maria.mp3")

    @Test fun musicStartsByItselfAndItsButtonPausesIt() {
        // A 180-s track that takes 500 ms to prepare; without this, the shadow player does not
        // know the link.
        ShadowMediaPlayer.addMediaInfo(music, ShadowMediaPlayer.MediaInfo(180_000, 500))
        val tv = openMemorial("Matriz — Funerária Boa Esperança", "José Carlos Pereira")
        tv.await("[|| MUSICA").click("[|| MUSICA").await("[>] MUSICA")
        tv.click("[>] MUSICA").await("[|| MUSICA")
    }

    @Test fun musicThatFailsShowsTheErrorLine() {
        // Preparing the link fails with this exception, whose message must reach the screen.
        ShadowMediaPlayer.addException(music, IOException("Servidor de música fora do ar"))
        val tv = openMemorial("Matriz — Funerária Boa Esperança", "José Carlos Pereira").await("Servidor de música fora do ar")
        assertTrue(tv.texts().contains("[>] MUSICA"))
    }

    @Test fun memorialWithoutTributesSaysSoAndHasNoMusicButton() {
        // A memorial in this unit has no tributes and no music.
        val tv = openMemorial("Unidade Centro", "Antônio Ribeiro Lima")
        assertTrue(tv.texts().contains("As homenagens aparecerão aqui."))
        assertFalse(tv.texts().any { "MUSICA" in it })
    }
}
