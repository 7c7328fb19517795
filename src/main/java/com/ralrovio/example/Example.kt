/*
 * Runs every QrCodes builder once on the same content and saves each result in one output folder.
 * The path-returning builders are handed file paths and their results are printed. The byte, SVG
 * and Base64 builders return their data, and main writes that data itself. Nullable results are
 * written only when present, but they are always printed.
 */
package com.ralrovio.example

import com.ralrovio.qrCodes.QrCodes
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking

/**
 * Example: calls each QrCodes function once and writes the outputs into a folder
 *
 * @param args the output folder and the content string
 */
fun main(args: Array<String>) = runBlocking {
    // mkdirs runs before any builder writes into the folder; args[0] and args[1] must both be
    // given.
    val folder = File(args[0]).apply { mkdirs() }
    val content = args[1]
    fun path(name: String) = File(folder, name).path

    println("createQR: " + QrCodes.createQR(path("qr.png"), content))
    val bytes = QrCodes.createQR(content)
    bytes?.let { File(path("qr-bytes.png")).writeBytes(it) }
    println("createQR bytes: ${bytes?.size} bytes")
    val svg = QrCodes.createSVGQR(content)
    svg?.let { File(path("qr.svg")).writeText(it) }
    println("createSVGQR: ${svg?.length} characters")
    println("createReportQR: " + QrCodes.createReportQR(path("report.png"), content))
    println("createLabelQR: " + QrCodes.createLabelQR(path("label.png"), content))
    println("createBarcode: " + QrCodes.createBarcode(path("barcode.png"), content))
    val base64 = QrCodes.createBarcodeStream(content)
    // The stream builder returns Base64 text, so it is decoded back to PNG bytes before being
    // written.
    base64?.let { File(path("barcode-stream.png")).writeBytes(Base64.getDecoder().decode(it)) }
    println("createBarcodeStream: $base64")
}
