package br.com.brareria.tv

import android.media.MediaPlayer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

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

private fun MutableState<Boolean>.toggleMusic() {
    this.writeMusicOn(!this.readMusicOn())
}

@Composable
private fun RowScope.MusicButtonLabel(musicOn: MutableState<Boolean>) {
    Text(if (musicOn.readMusicOn()) "♫ Pausar música" else "♫ Música")
}

// Turns an ISO date (yyyy-MM-dd...) into dd/MM/yyyy; anything else is returned unchanged.
private fun String.formatDate(): String {
    // Only the dash at index 4 is checked, so any string of at least 10 characters with one there
    // is split by position. Any time part after index 10 is dropped.
    if (this.length < 10 || this[4] != '-') return this
    val year = this.substring(0, 4)
    val month = this.substring(5, 7)
    val day = this.substring(8, 10)
    return "$day/$month/$year"
}

@Composable
private fun MemorialScreenCall(
    memorial: Memorial,
    funeralName: String,
    unitName: String,
    onRefresh: () -> Unit
) {
    MemorialScreen(memorial, funeralName, unitName, onRefresh)
}

@Composable
private fun BrareriaAppContent() {
    BrareriaApp()
}
