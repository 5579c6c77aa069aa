/*
 * Runs a TV station display in Jetpack Compose. The activity hosts BrareriaApp, which moves from
 * pairing to loading the station's funeral, then to choosing a unit, listing its memorials and
 * showing one memorial in detail. The session token is kept both in the private preferences file
 * and in Compose state. One effect restores the funeral from a saved token, and another requests a
 * pairing code and polls until a token arrives. Screens are picked from the nullable state in a
 * fixed order, and the back key clears one level at a time, down to unpairing. MemorialScreen runs
 * its own timers for slides, messages and refresh, and plays looped music through a MediaPlayer it
 * creates and releases.
 */
package br.com.brareria.tv

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Palette shared by the theme, the radial background and the memorial screen's text, borders and
 * divider.
 */
private val gold = Color(0xFFE4B76D)
private val ivory = Color(0xFFF4DFBD)
private val dark = Color(0xFF0B1114)
private val blue = Color(0xFF263E48)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // State is held with remember, not rememberSaveable, so recreating the activity rebuilds
        // it; only the token, read back from preferences, carries over.
        setContent { BrareriaApp() }
    }
}

@Composable
fun BrareriaApp() {
    // Remembered so every recomposition and every launched coroutine uses the same client
    // instance.
    val api = remember { BrareriaApi() }
    val context = LocalContext.current
    // Keyed on the context; both station_token and unit_id are written to this one private file.
    val prefs = remember(context) { context.getSharedPreferences("brareria_tv_session", Context.MODE_PRIVATE) }
    var pair by remember { mutableStateOf<PairSession?>(null) }
    var pairingError by remember { mutableStateOf("") }
    // LaunchedEffect restarts only when a key changes, so bumping this counter is how a new
    // pairing code is requested while the token stays null. The new-code button and the back
    // handler both do it.
    var pairGeneration by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Read synchronously on first composition, so a TV that was already paired skips the pairing
    // screen and goes straight to loading.
    var token by remember { mutableStateOf(prefs.getString("station_token", null)) }
    var funeral by remember { mutableStateOf<Funeral?>(null) }
    var unit by remember { mutableStateOf<UnitItem?>(null) }
    var memorials by remember { mutableStateOf<List<Memorial>>(emptyList()) }
    var selected by remember { mutableStateOf<Memorial?>(null) }
    // Shared by unit selection and by refresh, so either one marks the screen as busy.
    var busy by remember { mutableStateOf(false) }
    // General error text shown on the unit and list screens; pairing failures use pairingError
    // instead.
    var error by remember { mutableStateOf("") }
    var search by remember { mutableStateOf("") }
    var unitSearch by remember { mutableStateOf("") }

    // Restarts on every token change. The funeral == null guard stops a second station load right
    // after pairing, because pairing sets funeral before it sets token.
    LaunchedEffect(token) {
        val storedToken = token

        if (storedToken != null && funeral == null) {
            try {
                funeral = api.station(storedToken)
            } catch (e: CancellationException) {
                // Closing the app mid-load cancels it; that is no failure, so the token stays saved.
                throw e
            } catch (e: Exception) {
                // Any other failure counts as an invalid session. Clearing the token from both
                // preferences and state makes token a changed key, so the pairing effect restarts
                // and asks for a new code.
                prefs.edit().remove("station_token").apply()
                token = null
                error = e.message ?: "Sessão expirada. Ative novamente a TV."
            }
        }
    }

    // Pareamento: roda enquanto não houver token e recomeça com um novo código quando a
    // geração muda. Ao autorizar, grava a sessão e carrega o funeral da estação.
    LaunchedEffect(token, pairGeneration) {
        // This effect also restarts when the token becomes null, from a back press or a failed
        // restore, and it only does work in that case.
        if (token != null) return@LaunchedEffect

        // Descarta o código anterior e limpa o erro de pareamento.
        pair = null
        pairingError = ""

        try {
            // The session returned here is reused for every status poll until a new generation
            // starts.
            val newPair = api.createPair()
            pair = newPair

            // Consulta o status a cada 2,5 s até a TV ser autorizada.
            while (token == null) {
                delay(2500)
                // A null or blank token means the station is not authorized yet; only a non-blank
                // token ends the loop.
                val statusToken = api.pairStatus(newPair)

                if (!statusToken.isNullOrBlank()) {
                    // The station is loaded before the token is saved. If this call throws,
                    // nothing is persisted, polling stops and the message goes to pairingError.
                    val loadedFuneral = api.station(statusToken)

                    // Order matters: funeral is set before token, so when the restore effect
                    // restarts on the new token it sees a funeral and skips loading again.
                    prefs.edit().putString("station_token", statusToken).apply()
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

    // The handler is enabled only when there is a level to leave. On the pairing screen (token
    // null, nothing selected) back is left to the system.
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
                prefs.edit().remove("station_token").apply()
                token = null
                // Clearing funeral keeps the stale station off screen and lets the restore
                // effect's funeral == null check pass for the next token.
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
            // Copied into locals because delegated state cannot be smart cast. The non-null
            // branches below pass these values without !!.
            val currentFuneral = funeral
            val currentUnit = unit
            val currentSelected = selected
            // Screens are chosen in this order: no token shows pairing, a token without funeral
            // shows loading, no unit shows unit choice, a selected memorial shows detail, and
            // anything else shows the list.
            if (token == null) {
                PairingScreen(
                    pair = pair,
                    pairingError = pairingError,
                    onNewCode = { pairGeneration++ },
                )
            } else if (currentFuneral == null) {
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
                        prefs.edit().putString("unit_id", selectedUnit.id.toString()).apply()
                        unit = selectedUnit
                        error = ""
                        scope.launch {
                            // The unit is set before this coroutine runs, so the list screen
                            // appears at once and is filled when the reply arrives. A failure
                            // leaves the list empty and shows the message.
                            busy = true
                            try {
                                // The list is fetched with an empty term, whatever the current
                                // search value is.
                                memorials = api.memorials(token!!, selectedUnit.id, "")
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
                MemorialScreen(currentSelected, currentFuneral.name, currentUnit.name) { val current = selected; val saved = token
                    if (current != null && saved != null) scope.launch { runCatching { api.memorial(saved, current.id) }.onSuccess { selected = it } } }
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
                                // Each change of the term launches its own request, with no
                                // debounce, so several requests can be in flight at once.
                                try {
                                    val found = api.memorials(
                                        token!!,
                                        currentUnit.id,
                                        term,
                                    )
                                    // Replies may arrive out of order: one for an older term is dropped.
                                    if (search == term) memorials = found
                                } catch (e: Exception) {
                                    // A failed search keeps the previous list and only sets the
                                    // message.
                                    error = e.message ?: "Não foi possível buscar falecidos."
                                }
                            }
                        },
                        onRefresh = {
                            scope.launch {
                                // Refresh reuses the current search term, so the list stays
                                // filtered, and a success clears any earlier error.
                                busy = true
                                try {
                                    // Recarrega o mural filtrado pela unidade vinculada à estação.
                                    memorials = api.memorials(
                                        token!!,
                                        currentUnit.id,
                                        search,
                                    )
                                    error = ""
                                } catch (e: Exception) {
                                    error = e.message ?: "Não foi possível atualizar."
                                } finally {
                                    busy = false
                                }
                            }
                        },
                    )
                    // Selecting only stores the list item. The detail screen shows that item until
                    // its first periodic refresh replaces it.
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

/**
 * Expose each MutableState's value under a named property, so helpers that receive the holder
 * itself can write token.token or busy.busy. Writes go through value, so composables reading the
 * state recompose.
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

/**
 * Builds the upload link. A blank appUrl trims to empty and takes the default. trimEnd removes
 * every trailing slash, so an appUrl ending in "/" or "//" with funeral id 7 still gives one slash
 * before memorial-uploads and ends in funeralId=7.
 */
private fun unitUploadLink(funeral: Funeral): String {
    val appUrl = funeral.appUrl.trim().ifEmpty { "https://memorial-app.example" }
    return appUrl.trimEnd('/') + "/memorial-uploads?funeralId=" + funeral.id
}

/**
 * Returns without doing anything when there is no token. busy and error are set before the launch,
 * so the UI reacts at once. The unit is assigned only after the memorials arrive, so a failure
 * leaves the unit unset and the screen where it was. search is reset because the list was fetched
 * without a term.
 */
private fun loadUnit(scope: CoroutineScope, token: MutableState<String?>, busy: MutableState<Boolean>, error: MutableState<String>, api: BrareriaApi, memorials: MutableState<List<Memorial>>, unit: MutableState<UnitItem?>, search: MutableState<String>, u: UnitItem) {
    val session = token.token ?: return
    busy.busy = true
    error.error = ""
    scope.launch {
        try {
            memorials.memorials = api.memorials(session, u.id)
            unit.unit = u
            search.search = ""
        } catch (e: Exception) {
            error.error = e.message ?: "Não foi possível carregar os memoriais"
        } finally {
            busy.busy = false
        }
    }
}

// Steps back one level: closes the selected memorial, leaves the unit, or unpairs the station.
private fun clearSelectionOrPairing(prefs: SharedPreferences, selected: MutableState<Memorial?>, unit: MutableState<UnitItem?>, memorials: MutableState<List<Memorial>>, token: MutableState<String?>, funeral: MutableState<Funeral?>, pairGeneration: MutableIntState) {
    when {
        selected.selected != null -> selected.selected = null
        unit.unit != null -> { unit.unit = null; memorials.memorials = emptyList() }
        else -> {
            // Unpairing removes the persisted token. Nulling token switches the UI to pairing,
            // nulling funeral lets the next token load fresh, and bumping the generation forces a
            // new code.
            prefs.edit()
                .remove("station_token")
                .apply()
            token.token = null
            funeral.funeral = null
            pairGeneration.pairGeneration += 1
        }
    }
}

/**
 * Detail screen for one memorial. Most state is keyed on memorial.id, so opening another memorial
 * resets the message page, the slide and the music. A refreshed copy with the same id keeps them,
 * unless its slide list or music URL differs.
 */
@Composable
fun MemorialScreen(memorial: Memorial, funeralName: String, unitName: String, onRefresh: () -> Unit) {
    var page by remember(memorial.id) { mutableIntStateOf(0) }
    // With no slides, the photo becomes a single slide. A blank photo gives an empty list, so
    // nothing rotates and the image falls back to photoUrl.
    val slideshow = memorial.slides.ifEmpty { listOfNotNull(memorial.photoUrl.takeIf { it.isNotBlank() }) }
    var slideIndex by remember(memorial.id, slideshow) { mutableIntStateOf(0) }
    LaunchedEffect(memorial.id, slideshow) {
        // Rotates only with two or more slides, every 7 s, wrapping with modulo: with 3 slides the
        // index runs 0, 1, 2, 0. A refresh that changes the slide list restarts the timer at index
        // 0.
        if (slideshow.size > 1) while (true) { delay(7000); slideIndex = (slideIndex + 1) % slideshow.size }
    }
    val musicUrl = memorial.musicUrl.trim()
    // Only https URLs get a player; http or blank URLs leave player null, which hides the music
    // button.
    val musicEnabled = musicUrl.startsWith("https://", ignoreCase = true)
    // Music defaults to on when enabled, but nothing plays until preparation has finished.
    var musicOn by remember(memorial.id, musicUrl) { mutableStateOf(musicEnabled) }
    var musicError by remember(memorial.id, musicUrl) { mutableStateOf("") }
    var musicPrepared by remember(memorial.id, musicUrl) { mutableStateOf(false) }
    // A new id or URL creates a new player, and the DisposableEffect below releases the previous
    // one when its key changes or the screen leaves composition.
    val player = remember(memorial.id, musicUrl) { if (musicEnabled) MediaPlayer() else null }
    DisposableEffect(player) { onDispose { if (player?.isPlaying == true) player.stop(); player?.release() } }
    // prepareAsync returns at once. The prepared listener flips musicPrepared, which restarts the
    // control effect below so playback begins.
    LaunchedEffect(player, musicUrl) {
        if (player != null) {
            try {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC)
                player.setDataSource(musicUrl)
                player.isLooping = true
                player.setOnPreparedListener { musicPrepared = true }
                // Returning true marks the error as handled. The toggle is switched off so the
                // control effect does not try to start a failed player.
                player.setOnErrorListener { _, _, _ ->
                    musicError = "Falha ao reproduzir o audio. Verifique a URL enviada pela API."
                    musicOn = false
                    true
                }
                player.prepareAsync()
            } catch (error: Exception) {
                musicError = error.message ?: "Nao foi possivel carregar a musica."
                musicOn = false
            }
        }
    }
    // Reruns on any change of the toggle, the prepared flag or the player. Before preparation it
    // does nothing, so a toggle set early just waits.
    LaunchedEffect(musicOn, musicPrepared, player) {
        if (player != null && musicPrepared) {
            try {
                if (musicOn) {
                    if (!player.isPlaying) player.start()
                } else if (player.isPlaying) {
                    player.pause()
                }
            } catch (_: IllegalStateException) {
                // The player may be in a state that rejects these calls; such failures are ignored.
            } catch (error: Exception) {
                musicError = error.message ?: "Falha ao controlar o audio."
            }
        }
    }
    // page grows without bound every 12 s; the modulo below maps it into range.
    LaunchedEffect(memorial.id) { while (true) { delay(12_000); page += 1 } }
    // Refreshes every 30 s, first after 30 s. Because the key is only the id, the onRefresh from
    // the first composition keeps being called; the caller's lambda still works because it reads
    // current state when run.
    LaunchedEffect(memorial.id) { while (true) { delay(30_000); onRefresh() } }
    // coerceAtLeast(1) avoids a modulo by zero when there are no messages; getOrNull(0) on the
    // empty list then returns null and the placeholder is shown. With 3 messages and page 7 the
    // index is 1.
    val message = memorial.messages.getOrNull(page % memorial.messages.size.coerceAtLeast(1))

    Row(Modifier.fillMaxSize().padding(horizontal = 48.dp, vertical = 30.dp), horizontalArrangement = Arrangement.spacedBy(40.dp), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1.65f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            Text("✦  O B I T U Z", color = gold, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Text("$funeralName / $unitName", color = ivory, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text("E M   M E M Ó R I A   D E", color = gold, fontSize = 13.sp)
            Text(memorial.name, color = ivory, fontSize = 48.sp, fontFamily = FontFamily.Serif, lineHeight = 52.sp)
            Text("${memorial.birthDate.formatDate()}   —   ${memorial.deathDate.formatDate()}", color = ivory, fontSize = 17.sp)
            // weight(1f) gives the photo frame all the column height the texts above leave free.
            Box(Modifier.weight(1f).fillMaxWidth().border(2.dp, gold, RoundedCornerShape(18.dp)).padding(5.dp), contentAlignment = Alignment.TopStart) {
                AsyncImage(
                    model = slideshow.getOrNull(slideIndex) ?: memorial.photoUrl,
                    contentDescription = "Foto de ${memorial.name}",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
        Box(Modifier.width(1.dp).fillMaxHeight().background(gold.copy(alpha = 0.25f)))
        // SpaceBetween keeps the messages at the top and pushes the QR panel to the bottom.
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.Start) {
            Column(verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {
                if (player != null) {
                    // Flipping musicOn restarts the control effect, which starts or pauses the
                    // player.
                    Button(onClick = { musicOn = !musicOn }) {
                        Text(
                            if (musicOn) "[|| MUSICA" else "[>] MUSICA",
                            color = Color(0xFF101010),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                if (musicError.isNotBlank()) {
                    Text(musicError, color = Color(0xFFFFB0B0), fontSize = 12.sp)
                }
                Text("M E N S A G E N S   D E   C A R I N H O", color = gold, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(48.dp))
                // The message text is wrapped in typographic quotes; the author line below appears
                // only when a message exists.
                Text(message?.let { "“${it.text}”" } ?: "As homenagens aparecerão aqui.", color = ivory, fontSize = 29.sp, fontFamily = FontFamily.Serif, lineHeight = 35.sp)
                if (message != null) {
                    Text(message.author, color = ivory, fontSize = 16.sp)
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 122.dp)
                    .border(1.dp, gold.copy(alpha = 0.4f), RoundedCornerShape(14.dp))
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                    Text("Escaneie o QR Code", color = ivory, fontSize = 13.sp, lineHeight = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text("Acesse o memorial e envie sua homenagem", color = ivory, fontSize = 10.sp, lineHeight = 12.sp)
                }
                // Receives the memorial's own URL, which the caption beside it asks viewers to
                // scan.
                MemorialQr(memorial.memorialUrl)
            }
        }
    }
}
