/*
 * Draws a link as a QR code in Compose. ZXing's QRCodeWriter turns the text into a bit matrix, and
 * a Canvas paints each dark module as a black square on white. Two fixed sizes are exposed: 200 dp
 * for the pairing screen and 100 dp for the memorial screen.
 */
package br.com.brareria.tv

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlin.math.floor

/** The QR code of the activation link, in the white box of the pairing screen. */
@Composable
fun ActivationQr(url: String) = QrCode(url, 200.dp)

/** The QR code of the memorial's link, in the 122-dp row of the memorial screen. */
@Composable
fun MemorialQr(url: String) = QrCode(url, 100.dp)

// Dark modules on white, with the quiet zone that QRCodeWriter leaves around them.
@Composable
private fun QrCode(url: String, size: Dp) {
    // Asking for 0 by 0 keeps the matrix at the writer's own smallest size. remember keeps the
    // matrix until url changes, so recompositions don't encode again.
    val matrix = remember(url) { QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 0, 0) }
    Canvas(Modifier.size(size).background(Color.White)) {
        // Whole pixels a module, centred, so that no seams show between modules.
        val cell = floor(this.size.width / matrix.width).coerceAtLeast(1f)
        // For example, 33 modules on a 525-px canvas give a cell of floor(15.9) = 15 and a start
        // of (525 - 495) / 2 = 15 px on each side.
        val start = (this.size.width - cell * matrix.width) / 2
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            // A true bit is a dark module; false bits are left as the white background.
            if (matrix[x, y]) drawRect(Color.Black, Offset(start + x * cell, start + y * cell), Size(cell, cell))
        }
    }
}
