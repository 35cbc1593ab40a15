/*
 * Small helpers that hand a URL to whichever app handles ACTION_VIEW and read the first clipboard
 * item as text.
 */
package com.belvetec.ang.util

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri

object Utils {
    /** Asks the system to open [url] (browser, Telegram, …). */
    fun openUri(context: Context, url: String) {
        try {
            // NEW_TASK lets a non-activity context start the activity; if no app can handle the
            // URI, the exception is logged and not thrown.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            LogUtil.e("Anon", "Utils: no app opens $url", e)
        }
    }

    /** The clipboard's text, "" when there is none. */
    fun getClipboard(context: Context): String {
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        if (clip == null || clip.itemCount == 0) return ""
        // Only the first item is read; coerceToText also turns URI or intent items into text, and
        // a null result becomes empty.
        return clip.getItemAt(0).coerceToText(context)?.toString().orEmpty()
    }
}
