/*
 * Copies a bitmap's pixels into a ZXing luminance source, binarizes it and runs the QR reader,
 * returning the decoded text or null.
 */
package com.belvetec.ang.util

import android.graphics.Bitmap
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

object QRCodeDecoder {
    /** The text of the QR code in [bitmap], or null when it holds none. */
    fun syncDecodeQRCode(bitmap: Bitmap?): String? {
        bitmap ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        // Reads every ARGB pixel row by row with the width as stride, so a 120×120 bitmap fills
        // 14,400 ints.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return try {
            // TRY_HARDER trades speed for a fuller search; any ReaderException, such as no code
            // found or a checksum or format error, becomes null.
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)).text
        } catch (e: ReaderException) {
            null
        }
    }
}
