/*
 * Generates random passwords with SecureRandom and copies secrets to the clipboard, then clears
 * them later. A password puts one character from each class in the first four slots, fills the
 * rest from the combined pool, then shuffles. A copy reports its outcome through the callback and
 * clears the clipboard after a delay in the caller's scope.
 */
package ru.jalladex.passlast.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object Secrets {
    private val random = SecureRandom()

    fun generatePassword(length: Int = 20): String {
        // Clamped so the four guaranteed slots always fit; for example, 5 becomes 8 and 500
        // becomes 128.
        val safeLength = length.coerceIn(8, 128)
        val lower = "abcdefghijkmnopqrstuvwxyz"
        val upper = "ABCDEFGHJKLMNPQRSTUVWXYZ"
        val digits = "23456789"
        val symbols = "!@#\$%^&*()-_=+[]{};:,.?/"
        val all = lower + upper + digits + symbols

        fun pick(source: String): Char = source[random.nextInt(source.length)]

        val chars = CharArray(safeLength)
        chars[0] = pick(lower)
        chars[1] = pick(upper)
        chars[2] = pick(digits)
        chars[3] = pick(symbols)
        for (i in 4 until safeLength) {
            chars[i] = pick(all)
        }

        // Fisher-Yates shuffle so the guaranteed chars are not fixed positions.
        for (i in chars.indices.reversed()) {
            // j ranges over 0..i inclusive, so each element may stay in place.
            val j = random.nextInt(i + 1)
            val tmp = chars[i]
            chars[i] = chars[j]
            chars[j] = tmp
        }

        return String(chars)
    }

    fun copyToClipboard(
        context: Context,
        scope: CoroutineScope,
        label: String,
        value: String,
        onMessage: (String) -> Unit,
    ) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        if (clipboard == null) {
            onMessage("Буфер обмена недоступен")
            return
        }

        clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
        onMessage("Скопировано. Буфер обмена очистится через 30 с")

        // The clear runs only while the scope stays active, because cancelling the scope cancels
        // the delay.
        scope.launch {
            delay(30_000)
            val current = clipboard.primaryClip?.takeIf { it.itemCount > 0 }
                ?.getItemAt(0)
                ?.text
                ?.toString()
            // Clears only if the clipboard still holds this value, so a later copy is not erased.
            if (current == value) {
                runCatching { clipboard.setPrimaryClip(ClipData.newPlainText("", "")) }
            }
        }
    }
}
