package br.com.brareria.tv

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

private val gold = Color(0xFFE4B76D)

private val ivory = Color(0xFFF4DFBD)

private val dark = Color(0xFF0B1114)

private val blue = Color(0xFF263E48)

@Composable
private fun BrareriaApp() {
  val scope = rememberCoroutineScope()
  val context = LocalContext.current
  val prefs = context.getSharedPreferences("brareria", Context.MODE_PRIVATE)
  val api = remember { BrareriaApi() }
  // Read from prefs only on first composition; a null token shows the pairing screen, a non-null
  // one skips it.
  var token by remember { mutableStateOf<String?>(prefs.getString("token", null)) }
  var pair by remember { mutableStateOf<PairSession?>(null) }
  var pairingError by remember { mutableStateOf("") }
  var pairGeneration by remember { mutableIntStateOf(0) }
  var funeral by remember { mutableStateOf<Funeral?>(null) }
  var unit by remember { mutableStateOf<UnitItem?>(null) }
  var unitSearch by remember { mutableStateOf(prefs.getString("unitSearch", "") ?: "") }
  var memorials by remember { mutableStateOf<List<Memorial>>(emptyList()) }
  var selected by remember { mutableStateOf<Memorial?>(null) }
  var error by remember { mutableStateOf("") }
  var busy by remember { mutableStateOf(false) }
  var search by remember { mutableStateOf(prefs.getString("lastSearch", "") ?: "") }
  Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(dark, blue, dark))), contentAlignment = Alignment.TopStart) {
    // Copied into a local val because a delegated state property cannot be smart-cast; the null
    // check below then applies to this snapshot.
    val openMemorial = selected
    if (openMemorial != null) {
      // Reloads the open memorial from the server
      MemorialScreen(openMemorial, funeral?.name ?: "Brareria", unit?.name.orEmpty()) { val current = selected; val saved = token
            // Reads selected and token when the callback runs, not when it was composed; the
            // reload is skipped if either is null.
            if (current != null && saved != null) scope.launch { runCatching { api.memorial(saved, current.id) }.onSuccess { selected = it } } }
      // While a memorial is open, the pairing and selection screens are not composed at all.
      return@Box
    }
    Column(Modifier.fillMaxSize().padding(60.dp, 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
      Text("✦  O B I T U Z     |     MEMORIAL TV", color = gold, fontSize = 28.sp, fontWeight = FontWeight.Bold)
      if (token == null) {
        Text("Ative esta TV pelo celular", color = ivory, fontSize = 27.sp)
        Text("1. Escaneie o QR Code.  2. No celular, informe o código da funerária.", color = ivory, fontSize = 17.sp)
        Spacer(Modifier.height(2.dp))
        pair?.let { session ->
          Box(Modifier.background(Color.White, RoundedCornerShape(12.dp)).padding(12.dp), contentAlignment = Alignment.TopStart) { ActivationQr(session.activationUrl) }
          Text("Aguardando autorização pelo celular…", color = gold, fontSize = 17.sp)
        } ?: CircularProgressIndicator(color = gold)
        if (pairingError.isNotBlank()) Text(pairingError, color = Color(0xFFFFB0B0), fontSize = 18.sp)
        // Changing pairGeneration is the only request for a fresh pairing here; the sign-out
        // action also bumps it.
        Button(onClick = { pairGeneration++ }) { Text("Gerar novo QR Code") }
      } else if (unit == null) {
        Text("${funeral?.name ?: "Funerária"} — selecione a unidade", color = ivory, fontSize = 25.sp)
        OutlinedTextField(unitSearch, { unitSearch = it }, Modifier.width(620.dp), label = { Text("Buscar unidade") }, singleLine = true)
        // Nothing is listed until something is typed; matching uses the trimmed text, so " cen "
        // matches "Central".
        val units = (funeral?.units ?: emptyList()).filter { unitSearch.isNotBlank() && it.name.contains(unitSearch.trim(), ignoreCase = true) }
        if (unitSearch.isNotBlank()) {
          if (units.isEmpty()) Text("Nenhuma unidade encontrada.", color = ivory, fontSize = 17.sp)
          else LazyColumn(Modifier.width(620.dp).weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(8.dp)) { items(units) { u -> Button(onClick = { scope.launch {
                          busy = true
                          // unit is assigned before the fetch, so a failed fetch still leaves the
                          // unit screen open. The !! holds because this branch needs a token.
                          try { unit = u; memorials = api.memorials(token!!, u.id, ""); search = "" }
                          catch (e: Exception) { error = e.message ?: "Falha ao abrir unidade" }
                          finally { busy = false }
                        }
                      }, Modifier.fillMaxWidth()) { Text(u.name, fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) } } }
        }
        Spacer(Modifier.weight(1f))
        // Clears the saved credentials and unit search but keeps lastSearch.
        TextButton(onClick = { prefs.edit().remove("token").remove("activationId").remove("unitSearch").apply(); token = null; funeral = null; pairGeneration++ }) { Text("Trocar funerária") }
      } else {
        Text("${unit?.name} — selecione o falecido", color = ivory, fontSize = 25.sp)
        OutlinedTextField(search, { search = it }, Modifier.width(550.dp), label = { Text("Buscar falecido") }, singleLine = true)
        // Untrimmed, unlike the unit search; an empty query matches every memorial.
        val filtered = memorials.filter { it.name.contains(search, ignoreCase = true) }
        // Also shown when the query filters out every memorial.
        if (filtered.isEmpty()) Text("Nenhum memorial disponível nesta unidade.", color = ivory)
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) { items(filtered) { m -> Button(onClick = { scope.launch { busy = true
                      try { selected = api.memorial(token!!, m.id) }
                      catch (e: Exception) { error = e.message ?: "Falha ao abrir op memorial" }
                      finally { busy = false }
                    }
                  }, Modifier.fillMaxWidth()) { Text(m.name, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) } } }
        Button(onClick = { unit = null }) { Text("Voltar às unidades") }
      }
      // busy is shared: the first request to finish clears it even if another is still running.
      if (busy) LinearProgressIndicator(Modifier.width(380.dp))
      if (error.isNotBlank()) Text(error, color = Color(0xFFFFB0B0), fontSize = 18.sp)
    }
  }
}
