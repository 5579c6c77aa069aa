package br.com.brareria.tv

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Jobs 4 and 5: picking the unit, and browsing its memorials. */
class BrowseTest : TvTest() {
    private val names = listOf("Maria Aparecida Souza", "Antônio Ribeiro Lima", "Maria das Dores Lima", "Rui Barbosa Neto", "Maria José Alves")

    /**
     * Keeps the order of names, not the screen's order, so the assertions list names in this
     * order.
     */
    private fun Tv.listed() = names.filter { it in texts() }

    @Test fun unitSearchListsTheMatchingUnitsAndOpensTheChosenOne() {
        val tv = open(login = true).await("Funerária Boa Esperança — selecione a unidade")
        // Before anything is typed, no unit names show.
        assertFalse(tv.texts().any { "Unidade" in it || "Matriz" in it })
        // Spaces and case are ignored when matching units.
        tv.type("  MATRIZ ").await("Matriz — Funerária Boa Esperança")
        assertFalse(tv.texts().any { "Unidade Centro" in it })
        tv.type("x").await("Nenhuma unidade encontrada.")
        // replace = true clears "  MATRIZ x" before typing "jardim".
        tv.type("jardim", replace = true).click("Unidade Jardim América")
        tv.await("Unidade Jardim América — selecione o falecido").await("Nenhum memorial disponível nesta unidade.")
    }

    @Test fun failedUnitLoadShowsItsMessage() {
        val tv = open(login = true).await("selecione a unidade").type("centro")
        portal.stop()
        tv.click("Unidade Centro").await("Connection refused")
    }

    @Test fun memorialListSearchesRefreshesAndOpens() {
        val tv = open(login = true).await("selecione a unidade").type("centro").click("Unidade Centro")
        tv.await("Rui Barbosa Neto")
        assertEquals(listOf("Antônio Ribeiro Lima", "Maria das Dores Lima", "Rui Barbosa Neto"), tv.listed())
        // Waits until the non-matching name is gone.
        tv.type("MARIA").until("only the matches") { "Rui Barbosa Neto" !in it }
        assertEquals(listOf("Maria das Dores Lima"), tv.listed())
        val added = """{"id": 114, "funeral": 7, "branch_id": 11, "name": "Maria José Alves"}"""
        synchronized(portal.data) { portal.data.getJSONArray("memorials").put(JSONObject(added)) }
        tv.click("Atualizar").await("Maria José Alves")
        assertEquals(listOf("Maria das Dores Lima", "Maria José Alves"), tv.listed())
        // The opened memorial shows its tributes.
        tv.click("Maria das Dores Lima").await("Mãe, sua fé nos guia.")
    }
}
