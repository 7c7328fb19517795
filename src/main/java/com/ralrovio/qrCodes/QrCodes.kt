package com.ralrovio.qrCodes

import com.ralrovio.logger.Logger
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.common.BitMatrix
import com.google.zxing.oned.Code128Writer
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.file.Paths
import java.util.Base64
import java.util.Hashtable
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jfree.svg.SVGGraphics2D

/**
 * QRCodes is a Module to handle QR Codes and Barcode Generation
 *
 */

// create a logger object for the module
private val logger = Logger(QrCodes::class.simpleName!!)

/**
 * All functions are stateless and build a new writer per call. The only shared state is the
 * file-level logger.
 */
object QrCodes {

    /**
     * Generates a QR Code PNG from a string and creates a file
     *
     * @param path the path to store the QR Code
     * @param content the content string to store within the QR Code
     * @param width the width of the QR Code, Defaults to 200px
     * @param height the height of the QR Code, Defaults to 200px
     * @param margin the margin of the QR Code, Defaults to 0
     * @return Boolean flag indicating success
     */
    fun createQR(
        path: String,
        content: String,
        width: Int = 200,
        height: Int = 200,
        margin: Int = 0
    ): Boolean {
        // Returns false only when the encoder or file write raised IOException. Other errors are
        // thrown.
        val result = createQRImage(path, content, width, height, margin)
        if (result) {
            logger.d { "QR Size $width x $height px, Created" }
        }
        return result
    }

    /**
     * Generates a QR Code PNG and return image as ByteArray
     *
     * @param content the content string to store within the QR Code
     * @param width the width of the QR Code, Defaults to 200px
     * @param height the height of the QR Code, Defaults to 200px
     * @param margin the margin of the QR Code, Defaults to 0
     * @return ByteArray ByteArray QR Image
     */
    suspend fun createQR(
        content: String,
        width: Int = 200,
        height: Int = 200,
        margin: Int = 0
    ): ByteArray? {

        // Encoding and PNG writing block, so they run on the IO dispatcher rather than the
        // caller's thread.
        return withContext(Dispatchers.IO) {

            // ZXing reads hints as strings, so the margin is passed as text. UTF-8 lets non-ASCII
            // content be encoded as UTF-8 bytes.
            val qrOptions: Hashtable<EncodeHintType, String> = Hashtable<EncodeHintType, String>()
            qrOptions[EncodeHintType.CHARACTER_SET] = "utf-8"
            qrOptions[EncodeHintType.MARGIN] = margin.toString()

            // Only IOException becomes null here. Encoding failures such as WriterException or
            // IllegalArgumentException propagate to the caller.
            try {
                val qrCodeWriter = QRCodeWriter()
                val bitMatrix: BitMatrix =
                    qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, width, height, qrOptions)
                val byteArrayOutputStream = ByteArrayOutputStream()
                MatrixToImageWriter.writeToStream(bitMatrix, "PNG", byteArrayOutputStream)
                byteArrayOutputStream.toByteArray()

            } catch (io: IOException) {
                logger.w(io)
                null
            }
        }
    }

    /*
     * Draws every set module of the matrix as a 1x1 black square and returns the svg xml
     */
    @Throws(IOException::class)
    private fun bitMatrixToSVG(bitMatrix: BitMatrix): String {
        val matrixWidth = bitMatrix.width
        val matrixHeight = bitMatrix.height
        // The matrix is already scaled to output pixels, so the canvas matches it and each set
        // cell becomes one 1x1 square. A 200x200 matrix can emit up to 40,000 rectangles.
        val g2 = SVGGraphics2D(matrixWidth, matrixHeight)
        g2.color = Color.BLACK
        for (i in 0 until matrixWidth) {
            for (j in 0 until matrixHeight) {
                // get takes x first and then y, so i walks columns and j walks rows.
                if (bitMatrix.get(i, j)) {
                    g2.fillRect(i, j, 1, 1)
                }
            }
        }
        return g2.svgElement
    }

    /**
     * Generates a QR Code SVG from a string and return svg xml as String
     *
     * @param content the content string to store within the QR Code
     * @param width the width of the QR Code, Defaults to 200px
     * @param height the height of the QR Code, Defaults to 200px
     * @param margin the margin of the QR Code, Defaults to 0
     * @return String svg xml as String
     */
    suspend fun createSVGQR(
        content: String,
        width: Int = 200,
        height: Int = 200,
        margin: Int = 0
    ): String? {

        return withContext(Dispatchers.IO) {

            val qrOptions: Hashtable<EncodeHintType, String> = Hashtable<EncodeHintType, String>()
            qrOptions[EncodeHintType.CHARACTER_SET] = "utf-8"
            qrOptions[EncodeHintType.MARGIN] = margin.toString()

            try {
                val qrCodeWriter = QRCodeWriter()
                val bitMatrix: BitMatrix =
                    qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, width, height, qrOptions)
                bitMatrixToSVG(bitMatrix)

            } catch (io: IOException) {
                logger.w(io)
                null
            }
        }
    }

    /**
     * Generates a small QR Code PNG from a string and creates a file,
     * default size is around 70x70 px
     *
     * @param path the path to store the QR Code
     * @param content the content string to store within the QR Code
     * @return Boolean flag indicating success
     */
    fun createReportQR(
        path: String,
        content: String,
        width: Int = 70,
        height: Int = 70,
        margin: Int = 0
    ): Boolean {
        // The size is requested, not guaranteed. Content that needs a larger symbol produces an
        // image bigger than 70 px.
        val result = createQRImage(path, content, width, height, margin)
        if (result) {
            logger.d { "Report QR Size $width x $height px, Created" }
        }
        return result
    }

    /**
     * Generates a smaller QR Code PNG from a string and creates a file,
     * default size is around 50x50 px
     *
     * @param path the path to store the QR Code
     * @param content the content string to store within the QR Code
     * @return Boolean flag indicating success
     */
    fun createLabelQR(
        path: String,
        content: String,
        width: Int = 50,
        height: Int = 50,
        margin: Int = 0
    ): Boolean {
        // With a 50 px request, any symbol wider than 50 modules overflows the requested size.
        val result = createQRImage(path, content, width, height, margin)
        if (result) {
            logger.d { "Label QR Size $width x $height px, Created" }
        }
        return result
    }

    /**
     * Generates a Code 128 Barcode PNG from a string and creates a file
     *
     * @param path the path to store the Barcode
     * @param content the content string to store within the Barcode
     * @return Boolean flag indicating success
     */
    fun createBarcode(path: String, content: String, margin: Int = 0): Boolean {
        val result = createBarcodeImage(path, content, margin)
        if (result) {
            logger.d { "Barcode Created" }
        }
        return result
    }

    /**
     * Generates a Code 128 Barcode PNG from a string and returns it base64 encoded
     *
     * @param barcodeContent the content string to store within the Barcode
     * @return String base64 encoded PNG
     */
    fun createBarcodeStream(barcodeContent: String): String? {
        // Returns null when encoding or PNG writing failed for any reason.
        val result = createBarcodeStreamImage(barcodeContent)
        if (result != null) {
            logger.d { "Barcode Created" }
        }
        return result
    }
}

/*
 * internal Function to generate a QR Code image
 *
 * @param qrFile the path to store the QR Code
 * @param qrContent the content string to store within the QR Code
 * @param width Int width of image in pixels
 * @param height Int height of image in pixels
 * @param margin the margin of the QR Code
 */
private fun createQRImage(
    qrFile: String,
    qrContent: String,
    width: Int,
    height: Int,
    margin: Int
): Boolean {

    val qrOptions: Hashtable<EncodeHintType, String> = Hashtable<EncodeHintType, String>()
    qrOptions[EncodeHintType.CHARACTER_SET] = "utf-8"
    qrOptions[EncodeHintType.MARGIN] = margin.toString()

    // Only IOException from the write becomes false. Encoding errors and invalid paths from
    // Paths.get propagate.
    return try {
        val qrCodeWriter = QRCodeWriter()
        // The writer scales the symbol by a whole-number factor and centres it, and the image is
        // never smaller than the symbol. For example, a 21-module symbol at 70 px with margin 0 is
        // drawn at 3 px per module, which is 63 px, with 3 px of padding on the left.
        val bitMatrix: BitMatrix =
            qrCodeWriter.encode(qrContent, BarcodeFormat.QR_CODE, width, height, qrOptions)

        val filePath = Paths.get(qrFile)
        MatrixToImageWriter.writeToPath(bitMatrix, "PNG", filePath)
        true
    } catch (io: IOException) {
        logger.w(io)
        false
    }
}

/*
 * internal Function to create the barcode image
 *
 * @param barcodeFile the relative path of the file
 * @param barcodeContent the content to store in barcode
 * @param margin the margin of the Barcode
 */
private fun createBarcodeImage(barcodeFile: String, barcodeContent: String, margin: Int): Boolean {

    // 0, use preferred width and height provided by barcode
    val width = 0
    // The height is used as given in pixels. The width of 0 acts as a minimum, so the image takes
    // the code's own width, including the margin.
    val height = 15

    val barcodeOptions: Hashtable<EncodeHintType, String> = Hashtable<EncodeHintType, String>()
    barcodeOptions[EncodeHintType.MARGIN] = margin.toString()

    return try {
        val barcodeWriter = Code128Writer()
        val bitMatrix: BitMatrix = barcodeWriter.encode(
            barcodeContent, BarcodeFormat.CODE_128, width, height, barcodeOptions
        )

        val filePath = Paths.get(barcodeFile)
        MatrixToImageWriter.writeToPath(bitMatrix, "PNG", filePath)
        true
    } catch (e: Exception) {
        logger.w(e)
        false
    }
}

/*
 * internal Function to create the barcode image
 *
 * @param barcodeContent the content to store in barcode
 * @return String the base64 encoded PNG Image
 */
private fun createBarcodeStreamImage(barcodeContent: String): String? {

    // 200 is a minimum width; longer content gives a wider image. The margin is always 0 here and
    // cannot be changed by callers.
    val width = 200
    val height = 50
    val barcodeOptions: Hashtable<EncodeHintType, String> = Hashtable<EncodeHintType, String>()
    barcodeOptions[EncodeHintType.MARGIN] = "0"

    return try {
        val barcodeWriter = Code128Writer()
        val bitMatrix: BitMatrix = barcodeWriter.encode(
            barcodeContent, BarcodeFormat.CODE_128, width, height, barcodeOptions
        )
        val image: BufferedImage = MatrixToImageWriter.toBufferedImage(bitMatrix)
        val baos = ByteArrayOutputStream()
        ImageIO.write(image, "PNG", baos)
        val bytes: ByteArray = baos.toByteArray()

        // The result is the raw base64 of the PNG bytes, with no data-URI prefix.
        Base64.getEncoder().encodeToString(bytes)
    } catch (e: Exception) {
        logger.w(e)
        null
    }
}
