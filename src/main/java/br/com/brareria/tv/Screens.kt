/*
 * Holds the TV's Compose screens for pairing, loading, choosing a unit and listing a unit's
 * memorials, drawn in gold and ivory. Each screen draws only the values it is given and reports
 * presses and typing through callbacks, so search text, busy flags and errors stay with the
 * caller. Small extensions name the reads and writes of Compose state holders for an index, a
 * slide index and music flags. A dispose step tears down a MediaPlayer in a fixed order, and
 * formatDate rewrites ISO dates in the day-first form shown on screen.
 */
package br.com.brareria.tv

import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val gold = Color(0xFFE4B76D)

private val ivory = Color(0xFFF4DFBD)

@Composable
private fun Brand() {
  // The same title heads the pairing, unit and memorial-list screens.
  Text("✦  O B I T U Z     |     MEMORIAL TV", color = gold, fontSize = 28.sp, fontWeight = FontWeight.Bold)
}

/**
 * pair is null until a pairing session exists, and pairingError is blank while there is nothing to
 * report.
 */
@Composable
fun PairingScreen(pair: PairSession?, pairingError: String, onNewCode: () -> Unit) {
  Column(Modifier.fillMaxSize().padding(60.dp, 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
    Brand()
    Text("Ative esta TV pelo celular", color = ivory, fontSize = 27.sp)
    Text("1. Escaneie o QR Code.  2. No celular, informe o código da funerária.", color = ivory, fontSize = 17.sp)
    Spacer(Modifier.height(2.dp))
    // With a session, the QR of its activation link shows on a white rounded box, and the waiting
    // line shows under it. Without one, only a spinner shows.
    pair?.let { session ->
      Box(Modifier.background(Color.White, RoundedCornerShape(12.dp)).padding(12.dp), contentAlignment = Alignment.TopStart) { ActivationQr(session.activationUrl) }
      Text("Aguardando autorização pelo celular…", color = gold, fontSize = 17.sp)
    } ?: CircularProgressIndicator(color = gold)
    // Blank errors are hidden, so the caller clears the line by passing an empty or whitespace
    // string.
    if (pairingError.isNotBlank()) Text(pairingError, color = Color(0xFFFFB0B0), fontSize = 18.sp)
    // Changing pairGeneration is the only request for a fresh pairing here.
    Button(onClick = onNewCode) { Text("Gerar novo QR Code") }
  }
}

@Composable
fun LoadingScreen() {
  Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = gold) }
}

/**
 * Filters the funeral's units by the search text and lists the matches as buttons; pressing one
 * hands that UnitItem to onSelect.
 */
@Composable
fun UnitScreen(search: String, onSearchChange: (String) -> Unit, busy: Boolean, error: String, funeral: Funeral, onSelect: (UnitItem) -> Unit) {
  Column(Modifier.fillMaxSize().padding(60.dp, 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
    Brand()
    Text("${funeral.name} — selecione a unidade", color = ivory, fontSize = 25.sp)
    OutlinedTextField(search, onSearchChange, Modifier.width(620.dp), label = { Text("Buscar unidade") }, singleLine = true)
    // Nothing is listed until something is typed; matching uses the trimmed text, so " cen "
    // matches "Central".
    val units = funeral.units.filter { search.isNotBlank() && it.name.contains(search.trim(), ignoreCase = true) }
    // A blank search shows neither the list nor the "nothing found" line.
    if (search.isNotBlank()) {
      if (units.isEmpty()) Text("Nenhuma unidade encontrada.", color = ivory, fontSize = 17.sp)
      else LazyColumn(Modifier.width(620.dp).weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(8.dp)) { items(units) { u ->
        Button(onClick = { onSelect(u) }, Modifier.fillMaxWidth()) { Text(u.name, fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) } } }
    }
    // busy is shared: the first request to finish clears it even if another is still running.
    if (busy) LinearProgressIndicator(Modifier.width(380.dp))
    // Errors use the same light red as the pairing screen's.
    if (error.isNotBlank()) Text(error, color = Color(0xFFFFB0B0), fontSize = 18.sp)
  }
}

/**
 * Top of the memorial list: the unit's name, a search field and a refresh button, whose press goes
 * to onRefresh. Filtering by the search text is left to the caller.
 */
@Composable
fun Header(funeral: Funeral, unit: UnitItem, search: String, onSearchChange: (String) -> Unit, onRefresh: () -> Unit) {
  Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
    Brand()
    Text("${unit.name} — selecione o falecido", color = ivory, fontSize = 25.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
      OutlinedTextField(search, onSearchChange, Modifier.width(550.dp), label = { Text("Buscar falecido") }, singleLine = true)
      Button(onClick = onRefresh) { Text("Atualizar") }
    }
  }
}

/**
 * Lists the memorials as buttons in the order given; a press hands that Memorial to onSelect.
 */
@Composable
fun MemorialList(memorials: List<Memorial>, error: String, onSelect: (Memorial) -> Unit) {
  Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
    // With no memorials, the message shows above an empty list and above any error.
    if (memorials.isEmpty()) Text("Nenhum memorial disponível nesta unidade.", color = ivory)
    LazyColumn(Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(10.dp)) { items(memorials) { m ->
      Button(onClick = { onSelect(m) }, Modifier.fillMaxWidth()) { Text(m.name, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) } } }
    if (error.isNotBlank()) Text(error, color = Color(0xFFFFB0B0), fontSize = 18.sp)
  }
}

/**
 * These pairs only read or write the state's value. They give each use its own name, so the same
 * kind of holder is not mixed up between index, slide and music flags.
 */
private fun MutableIntState.readIndex() = this.intValue

private fun MutableIntState.writeIndex(value: Int) {
    this.intValue = value
}

private fun MutableIntState.readSlideIndex() = this.intValue

private fun MutableIntState.writeSlideIndex(value: Int) {
    this.intValue = value
}

private fun MutableState<Boolean>.readMusicOn() = this.value

private fun MutableState<Boolean>.writeMusicOn(value: Boolean) {
    this.value = value
}

private fun MutableState<String?>.readMusicError() = this.value

private fun MutableState<String?>.writeMusicError(value: String?) {
    this.value = value
}

private fun MutableState<Boolean>.readMusicPrepared() = this.value

private fun MutableState<Boolean>.writeMusicPrepared(value: Boolean) {
    this.value = value
}

// Releases the background music player when the effect leaves the composition.
private fun DisposableEffectScope.onDisposeMusic(player: MediaPlayer): DisposableEffectResult = onDispose {
    // Listeners are cleared before stop and reset, so a late prepare or error callback cannot
    // write into state after the screen has left the composition.
    player.setOnPreparedListener(null)
    player.setOnErrorListener(null)
    player.stop()
    player.reset()
    // Release comes last; the player must not be used after this call.
    player.release()
}

/**
 * Flips the music flag, so one button serves both play and pause.
 */
private fun MutableState<Boolean>.toggleMusic() {
    this.writeMusicOn(!this.readMusicOn())
}

/**
 * The label follows the flag: the pause text while music is on, the plain text otherwise.
 */
@Composable
private fun RowScope.MusicButtonLabel(musicOn: MutableState<Boolean>) {
    Text(if (musicOn.readMusicOn()) "♫ Pausar música" else "♫ Música")
}

// Turns an ISO date (yyyy-MM-dd...) into dd/MM/yyyy; anything else is returned unchanged.
fun String.formatDate(): String {
    // Only the dash at index 4 is checked, so any string of at least 10 characters with one there
    // is split by position. Any time part after index 10 is dropped.
    if (this.length < 10 || this[4] != '-') return this
    // For "1941-03-12" the slices are 1941, 03 and 12, giving "12/03/1941".
    val year = this.substring(0, 4)
    val month = this.substring(5, 7)
    val day = this.substring(8, 10)
    return "$day/$month/$year"
}

/**
 * Passes its arguments on to MemorialScreen in the same order.
 */
@Composable
private fun MemorialScreenCall(
    memorial: Memorial,
    funeralName: String,
    unitName: String,
    onRefresh: () -> Unit
) {
    MemorialScreen(memorial, funeralName, unitName, onRefresh)
}

/**
 * Draws the whole app through BrareriaApp, with no arguments of its own.
 */
@Composable
private fun BrareriaAppContent() {
    BrareriaApp()
}
