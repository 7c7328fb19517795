/*
 * Checks each QrCodes builder by decoding its output back with ZXing's MultiFormatReader and
 * comparing the text, the size and, where fixed, the barcode format. File outputs go into a
 * temporary directory and are read back with ImageIO. Byte and Base64 outputs are decoded in
 * memory. Every image passes through read, which adds a white border before decoding. The failure
 * tests cover a missing folder and empty content, which end in false, null or an exception
 * depending on the builder.
 */
package com.ralrovio.qrCodes

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class QrCodesTest {

    /**
     * All output files of an instance go here, and each test uses its own file name.
     */
    private val dir = Files.createTempDirectory("qrCodes").toFile()

    // Pads the image with a white border, since margin 0 leaves no quiet zone, and decodes it.
    private fun read(image: BufferedImage, format: BarcodeFormat = BarcodeFormat.QR_CODE): String {
        // The border is 20 pixels on each side, so a 50×50 label becomes a 90×90 image.
        val padded = blank(image.width + 40, image.height + 40)
        padded.createGraphics().drawImage(image, 20, 20, null)
        val bitmap = BinaryBitmap(HybridBinarizer(BufferedImageLuminanceSource(padded)))
        // TRY_HARDER helps with the small report and label images.
        val hints = mapOf(DecodeHintType.TRY_HARDER to true)
        val result = MultiFormatReader().decode(bitmap, hints)
        // Checking the format stops a Code 128 result from passing as a QR code, and the reverse.
        assertEquals(format, result.barcodeFormat)
        return result.text
    }

    /**
     * A new TYPE_INT_RGB image starts with every pixel black, so it is filled white before use.
     */
    private fun blank(width: Int, height: Int) =
        BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().apply { color = Color.WHITE; fillRect(0, 0, width, height) }
        }

    private fun readFile(name: String, width: Int, height: Int): String {
        val image = ImageIO.read(File(dir, name))
        // Comparing pairs reports both dimensions at once when the size is wrong.
        assertEquals(width to height, image.width to image.height)
        return read(image)
    }

    @Test
    fun createQRWritesFile() {
        // Non-ASCII content checks that the text survives encoding. The two-argument form is
        // expected to give 200×200.
        assertTrue(QrCodes.createQR(File(dir, "qr.png").path, "Grüße, Привет"))
        assertEquals("Grüße, Привет", readFile("qr.png", 200, 200))
    }

    @Test
    fun createQRReturnsPngBytes() = runBlocking {
        // Unequal width and height check that both sizes are kept rather than forced square.
        val image = ImageIO.read(QrCodes.createQR("bytes", 120, 140, 2)!!.inputStream())
        assertEquals(120 to 140, image.width to image.height)
        assertEquals("bytes", read(image))
    }

    @Test
    fun createSVGQRDrawsSetModules() = runBlocking {
        val svg = QrCodes.createSVGQR("svg", 100, 100)!!
        assertTrue(svg.startsWith("<svg") && "width=\"100\" height=\"100\"" in svg)
        val image = blank(100, 100)
        // Only unit-sized rects are matched. Each x, y is parsed as a Double and cut to a pixel,
        // which assumes one SVG unit per pixel at 100×100.
        val rect = Regex("<rect x=\"([\\d.]+)\" y=\"([\\d.]+)\" width=\"1.0\" height=\"1.0\"")
        rect.findAll(svg).forEach {
            val (x, y) = it.destructured
            image.setRGB(x.toDouble().toInt(), y.toDouble().toInt(), Color.BLACK.rgb)
        }
        // Same modules, in the same places, as the PNG drawn from the same matrix size.
        val png = ImageIO.read(QrCodes.createQR("svg", 100, 100)!!.inputStream())
        for (x in 0 until 100) for (y in 0 until 100) {
            assertEquals(png.getRGB(x, y), image.getRGB(x, y), "pixel $x, $y")
        }
        assertEquals("svg", read(image))
    }

    @Test
    fun createReportQRWritesSmallFile() {
        assertTrue(QrCodes.createReportQR(File(dir, "report.png").path, "report"))
        assertEquals("report", readFile("report.png", 70, 70))
    }

    @Test
    fun createLabelQRWritesSmallerFile() {
        assertTrue(QrCodes.createLabelQR(File(dir, "label.png").path, "label"))
        assertEquals("label", readFile("label.png", 50, 50))
    }

    @Test
    fun createBarcodeWritesCode128File() {
        assertTrue(QrCodes.createBarcode(File(dir, "barcode.png").path, "CODE-128", 4))
        val image = ImageIO.read(File(dir, "barcode.png"))
        // 15 is the image height this builder is expected to give.
        assertEquals(15, image.height)
        // The margin of 4 is split over both sides, so two white columns come before the first bar.
        assertTrue(image.getRGB(1, 7) == Color.WHITE.rgb && image.getRGB(2, 7) == Color.BLACK.rgb)
        assertEquals("CODE-128", read(image, BarcodeFormat.CODE_128))
    }

    @Test
    fun createBarcodeStreamReturnsBase64Png() {
        val bytes = Base64.getDecoder().decode(QrCodes.createBarcodeStream("stream-42"))
        val image = ImageIO.read(bytes.inputStream())
        // The width depends on the content, so only a lower bound is checked, while the height is
        // fixed at 50.
        assertTrue(image.height == 50 && image.width >= 200)
        assertEquals("stream-42", read(image, BarcodeFormat.CODE_128))
    }

    @Test
    fun missingFolderGivesFalse() {
        val path = File(dir, "missing/out.png").path
        // A path in a folder that does not exist must give false, not throw.
        assertFalse(QrCodes.createQR(path, "qr"))
        assertFalse(QrCodes.createBarcode(path, "barcode"))
    }

    @Test
    fun emptyContentFails() {
        assertFalse(QrCodes.createBarcode(File(dir, "empty.png").path, ""))
        assertNull(QrCodes.createBarcodeStream(""))
        // createQR with empty content throws, while the barcode builders report the same case as
        // false or null.
        assertFailsWith<IllegalArgumentException> { runBlocking { QrCodes.createQR("") } }
    }
}
