package br.com.brareria.tv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These accessors let each state holder be read and written through its field name.
 */
private var MutableState<PairSession?>.pair: PairSession? get() = value; set(value) { this.value = value }
private var MutableState<String>.pairingError: String get() = value; set(value) { this.value = value }
private var MutableIntState.pairGeneration: Int get() = intValue; set(value) { intValue = value }
private var MutableState<String>.username: String get() = value; set(value) { this.value = value }
private var MutableState<String>.password: String get() = value; set(value) { this.value = value }
private var MutableState<Funeral?>.funeral: Funeral? get() = value; set(value) { this.value = value }
private var MutableState<UnitItem?>.unit: UnitItem? get() = value; set(value) { this.value = value }
private var MutableState<List<Memorial>>.memorials: List<Memorial> get() = value; set(value) { this.value = value }
private var MutableState<Memorial?>.selected: Memorial? get() = value; set(value) { this.value = value }
private var MutableState<Boolean>.busy: Boolean get() = value; set(value) { this.value = value }
private var MutableState<String>.error: String get() = value; set(value) { this.value = value }
private var MutableState<String>.search: String get() = value; set(value) { this.value = value }
private var MutableState<String>.unitSearch: String get() = value; set(value) { this.value = value }
private var MutableState<String?>.token: String? get() = value; set(value) { this.value = value }

private fun unitUploadLink(funeral: Funeral): String {
    val appUrl = funeral.appUrl.trim().ifEmpty { "https://memorial-app.example" }
    return appUrl.trimEnd('/') + "/memorial-uploads?funeralId=" + funeral.id
}

private fun loadUnit(scope: CoroutineScope, token: MutableState<String?>, busy: MutableState<Boolean>, error: MutableState<String>, api: BrareriaApi, memorials: MutableState<List<Memorial>>, unit: MutableState<UnitItem?>, search: MutableState<String>, u: UnitItem) {
    // Without a session this returns before touching busy or error.
    val session = token.token ?: return
    busy.busy = true
    error.error = ""
    scope.launch {
        try {
            memorials.memorials = api.memorials(session, u.id)
            // Unit and search change only after the memorials load succeeds, so a failed load
            // keeps the previous unit on screen with the error.
            unit.unit = u
            search.search = ""
        } catch (e: Exception) {
            error.error = e.message ?: "Não foi possível carregar os memoriais"
        } finally {
            // Runs after success or failure, so busy never stays set.
            busy.busy = false
        }
    }
}

// Steps back one level: closes the selected memorial, leaves the unit, or unpairs the station.
private fun clearSelectionOrPairing(prefs: SharedPreferences, selected: MutableState<Memorial?>, unit: MutableState<UnitItem?>, memorials: MutableState<List<Memorial>>, token: MutableState<String?>, funeral: MutableState<Funeral?>, pairGeneration: MutableIntState) {
    when {
        selected.selected != null -> selected.selected = null
        // Memorials are cleared with the unit so no old list outlives it.
        unit.unit != null -> { unit.unit = null; memorials.memorials = emptyList() }
        else -> {
            // The stored token goes too, not only the in-memory one.
            prefs.edit()
                .remove("station_token")
                .apply()
            token.token = null
            funeral.funeral = null
            pairGeneration.pairGeneration += 1
        }
    }
}
