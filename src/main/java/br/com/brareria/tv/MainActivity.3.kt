package br.com.brareria.tv

import android.media.AudioManager
import android.media.MediaPlayer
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

private val gold = Color(0xFFE4B76D)
private val ivory = Color(0xFFF4DFBD)

/**
 * Shows one memorial: name, dates, a rotating photo, rotating messages, optional looping music and
 * a QR code; all timers restart when memorial.id changes.
 */
@Composable
private fun MemorialScreen(memorial: Memorial, funeralName: String, unitName: String, onRefresh: () -> Unit) {
    var page by remember(memorial.id) { mutableIntStateOf(0) }
    // With no slides, the single photo is used; a blank photo leaves the list empty.
    val slideshow = memorial.slides.ifEmpty { listOfNotNull(memorial.photo.takeIf { it.isNotBlank() }) }
    var slideIndex by remember(memorial.id, slideshow) { mutableIntStateOf(0) }
    LaunchedEffect(memorial.id, slideshow) {
        // Advances every 7 s and wraps, e.g. with 3 slides: 0, 1, 2, 0. With one slide or none the
        // index stays 0.
        if (slideshow.size > 1) while (true) { delay(7000); slideIndex = (slideIndex + 1) % slideshow.size }
    }
    val musicUrl = memorial.music.trim()
    // Only https URLs get a player; any other value means no player and no music button.
    val musicEnabled = musicUrl.startsWith("https://", ignoreCase = true)
    var musicOn by remember(memorial.id, musicUrl) { mutableStateOf(musicEnabled) }
    var musicError by remember(memorial.id, musicUrl) { mutableStateOf("") }
    var musicPrepared by remember(memorial.id, musicUrl) { mutableStateOf(false) }
    // A new player is made whenever the memorial or URL changes; the DisposableEffect below
    // releases the previous one.
    val player = remember(memorial.id, musicUrl) { if (musicEnabled) MediaPlayer() else null }
    DisposableEffect(player) { onDispose { if (player?.isPlaying == true) player.stop(); player?.release() } }
    LaunchedEffect(player, musicUrl) {
        if (player != null) {
            try {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC)
                player.setDataSource(musicUrl)
                player.isLooping = true
                // Start and pause are held back until this flag is set, because the player rejects
                // them before preparation finishes.
                player.setOnPreparedListener { musicPrepared = true }
                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                player.setOnErrorListener { _, _, _ ->
                    musicError = "Falha ao reproduzir o audio. Verifique a URL enviada pela API."
                    musicOn = false
                    true
                }
                // Prepares without blocking the composition; the prepared listener fires later.
                player.prepareAsync()
            } catch (error: Exception) {
                musicError = error.message ?: "Nao foi possivel carregar a musica."
                musicOn = false
            }
        }
    }
    // Re-runs on every toggle and once preparation finishes; since musicOn starts true, playback
    // begins as soon as the player is prepared.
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
    // The page keeps growing; it is reduced to a message index below.
    LaunchedEffect(memorial.id) { while (true) { delay(12_000); page += 1 } }
    // Asks the caller for fresh data every 30 s for as long as this memorial is shown.
    LaunchedEffect(memorial.id) { while (true) { delay(30_000); onRefresh() } }
    // coerceAtLeast(1) avoids modulo by zero on an empty list, and getOrNull then yields null and
    // the placeholder text. With 3 messages, page 7 shows index 1.
    val message = memorial.messages.getOrNull(page % memorial.messages.size.coerceAtLeast(1))

    Row(Modifier.fillMaxSize().padding(horizontal = 48.dp, vertical = 30.dp), horizontalArrangement = Arrangement.spacedBy(40.dp), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1.65f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            Text("✦  O B I T U Z", color = gold, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Text("$funeralName / $unitName", color = ivory, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text("E M   M E M Ó R I A   D E", color = gold, fontSize = 13.sp)
            Text(memorial.name, color = ivory, fontSize = 48.sp, fontFamily = FontFamily.Serif, lineHeight = 52.sp)
            Text("${formatDate(memorial.birth)}   —   ${formatDate(memorial.death)}", color = ivory, fontSize = 17.sp)
            Box(Modifier.weight(1f).fillMaxWidth().border(2.dp, gold, RoundedCornerShape(18.dp)).padding(5.dp), contentAlignment = Alignment.TopStart) {
                // Falls back to the photo when the slideshow is empty.
                AsyncImage(
                    model = slideshow.getOrNull(slideIndex) ?: memorial.photo,
                    contentDescription = "Foto de ${memorial.name}",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
        Box(Modifier.width(1.dp).fillMaxHeight().background(gold.copy(alpha = 0.25f)))
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.Start) {
            Column(verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {
                if (player != null) {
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
                MemorialQr(memorial.url)
            }
        }
    }
}
