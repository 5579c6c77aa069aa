package br.com.brareria.tv

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val gold = Color(0xFFE4B76D)
private val ivory = Color(0xFFF4DFBD)
private val dark = Color(0xFF0B1114)
private val blue = Color(0xFF263E48)

@Composable
fun BrareriaApp() {
    val api = remember { BrareriaApi() }
    val context = LocalContext.current
    // This private file holds station_token and unit_id.
    val prefs = remember(context) { context.getSharedPreferences("brareria_tv_session", Context.MODE_PRIVATE) }
    var pair by remember { mutableStateOf<PairSession?>(null) }
    // Kept apart from error so pairing failures show only on the pairing screen.
    var pairingError by remember { mutableStateOf("") }
    var pairGeneration by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val draft = remember { mutableStateOf("") }
    val draftText = remember { mutableStateOf("") }
    var token by remember { mutableStateOf(prefs.getString("station_token", null)) }
    var funeral by remember { mutableStateOf<Funeral?>(null) }
    var unit by remember { mutableStateOf<UnitInfo?>(null) }
    var memorials by remember { mutableStateOf<List<Memorial>>(emptyList()) }
    var selected by remember { mutableStateOf<Memorial?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var search by remember { mutableStateOf("") }
    var unitSearch by remember { mutableStateOf("") }

    LaunchedEffect(token) {
        val storedToken = token

        // Runs only for a stored token whose station is not loaded yet. Right after pairing,
        // funeral is already set, so this does nothing.
        if (storedToken != null && funeral == null) {
            try {
                val loadedFuneral = api.station(storedToken)

                funeral = loadedFuneral
            } catch (e: Exception) {
                // A failed station load drops the saved token. Setting token to null restarts the
                // pairing effect below, which is keyed on token, so a new code is requested.
                prefs.edit().remove("station_token").apply()
                token = null
                error = e.message ?: "Sessão expirada. Ative novamente a TV."
            }
        }
    }

    // Pareamento: roda enquanto não houver token e recomeça com um novo código quando a
    // geração muda. Ao autorizar, grava a sessão e carrega o funeral da estação.
    LaunchedEffect(token, pairGeneration) {
        // This effect also restarts when pairing itself sets token. The early return ends that
        // run.
        if (token != null) return@LaunchedEffect

        // Descarta o código anterior e limpa o erro de pareamento.
        pair = null
        pairingError = ""

        try {
            val newPair = api.createPair()
            pair = newPair

            // Consulta o status a cada 2,5 s até a TV ser autorizada.
            while (token == null) {
                // The delay comes before the first status check, so the code can be shown before
                // polling begins. The loop condition re-reads token on each pass.
                delay(2500)
                val statusToken = api.pairStatus(newPair)

                if (!statusToken.isNullOrBlank()) {
                    // The station is loaded before the token is saved. If this call throws,
                    // nothing is stored, the loop ends in the catch, and polling stops until a new
                    // code is requested.
                    val loadedFuneral = api.station(statusToken)

                    prefs.edit().putString("station_token", statusToken).apply()
                    // funeral is set before token. When the token change restarts the session
                    // effect above, it sees a loaded funeral and skips a second station request.
                    funeral = loadedFuneral
                    token = statusToken
                    pair = null
                    error = ""
                    break
                }
            }
        } catch (e: Exception) {
            // Falha no pareamento fica em pairingError, separada do erro geral.
            pairingError = e.message ?: "Não foi possível ativar a TV."
        }
    }

    // On the pairing screen none of these hold, so back is not intercepted here and falls through
    // to the default handler.
    val backEnabled = selected != null ||
        unit != null ||
        token != null

    BackHandler(enabled = backEnabled) {
        when {
            selected != null -> {
                selected = null                  // detalhe → volta à lista (sem recarregar)
            }

            unit != null -> {
                // lista → volta à unidade
                prefs.edit().remove("unit_id").apply()            // esquece a unidade
                unit = null
                memorials = emptyList()
            }

            else -> {
                // TV ativa → volta ao pareamento: esquece a estação e gera novo código.
                token = null
                funeral = null
                pairGeneration++
            }
        }
    }

    val scheme = darkColorScheme(primary = gold, background = dark, surface = blue)
    MaterialTheme(colorScheme = scheme) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        listOf(blue, dark),
                        radius = 1700f,
                    ),
                )
                .padding(28.dp),
        ) {
            // These snapshots of the delegated state let the branches below smart-cast to non-null
            // types.
            val currentFuneral = funeral
            val currentUnit = unit
            val currentSelected = selected
            if (token == null) {
                PairingScreen(
                    pair = pair,
                    pairingError = pairingError,
                    onNewCode = { pairGeneration++ },
                )
            } else if (currentFuneral == null) {
                // A token exists but its station is still loading, either from the saved session
                // or from pairing.
                LoadingScreen()
            } else if (currentUnit == null) {
                // Estação sem unidade vinculada: escolher a unidade fixa a TV.
                UnitScreen(
                    search = unitSearch,
                    onSearchChange = { unitSearch = it },
                    busy = busy,
                    error = error,
                    funeral = currentFuneral,
                    onSelect = { selectedUnit ->
                        // Vincula a unidade à estação e recarrega o mural já filtrado por ela.
                        prefs.edit().putString("unit_id", selectedUnit.id).apply()
                        unit = selectedUnit
                        error = ""
                        scope.launch {
                            busy = true
                            try {
                                // The first load for a newly chosen unit uses an empty search
                                // term.
                                memorials = api.loadMemorials(token, "", selectedUnit.id)
                            } catch (e: Exception) {
                                error = e.message ?: "Não foi possível carregar os falecidos da unidade."
                            } finally {
                                busy = false
                            }
                        }
                    },
                )
            } else if (currentSelected != null) {
                // Detalhe de um falecido; voltar retorna à lista.
                DetailScreen(memorial = currentSelected)
            } else {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    Header(
                        funeral = currentFuneral,
                        unit = currentUnit,
                        search = search,
                        onSearchChange = { term ->
                            search = term
                            scope.launch {
                                try {
                                    memorials = api.loadMemorials(
                                        token,
                                        term,
                                        currentUnit.id,
                                    )
                                } catch (e: Exception) {
                                    error = e.message ?: "Não foi possível buscar falecidos."
                                }
                            }
                        },
                        onRefresh = {
                            scope.launch {
                                busy = true
                                try {
                                    // Recarrega o mural filtrado pela unidade vinculada à estação.
                                    memorials = api.loadMemorials(
                                        token,
                                        search,
                                        currentUnit.id,
                                    )
                                    // error is cleared only after a successful refresh. A failed
                                    // search leaves its message in place.
                                    error = ""
                                } catch (e: Exception) {
                                    error = e.message ?: "Não foi possível atualizar."
                                } finally {
                                    busy = false
                                }
                            }
                        },
                    )
                    MemorialList(
                        memorials = memorials,
                        error = error,
                        onSelect = { memorial ->
                            selected = memorial
                        },
                    )
                }
            }
        }
    }
}
