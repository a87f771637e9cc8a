package org.pelmevex.app.autofill

import org.pelmevex.app.kdbx.Entry

/**
 * Binds an existing entry to the target it was just used on, so it matches by
 * domain next time.
 *
 * **Never overwrites** anything. An entry that already reaches the target scores
 * a match and needs no binding. Otherwise the target is appended: into the
 * primary **URL** when that's empty, else into the next free `KP2A_URL_n` slot.
 */
object AutofillBinding {

    private const val ADDITIONAL_URL_KEY = "KP2A_URL_"

    /**
     * Records [target] on [entry] if it doesn't already match. [protectUrl] sets
     * whether the primary URL is stored protected; additional URL slots are
     * stored unprotected.
     *
     * @return true if [entry] was modified (the caller should then persist).
     */
    fun bind(entry: Entry, target: AutofillTarget, protectUrl: Boolean): Boolean {
        // An entry that already matches stays untouched; false tells the caller nothing needs
        // persisting.
        if (AutofillMatcher.scoreOf(entry, target) != null) return false
        val url = AutofillMatcher.bindingUrlFor(target)
        if (entry.url.isBlank()) {
            entry.set("URL", url, protectUrl)
        } else {
            var n = 1
            // Takes the lowest unused slot: with KP2A_URL_1 and KP2A_URL_2 present it writes
            // KP2A_URL_3; with only KP2A_URL_2 it writes KP2A_URL_1.
            while (entry.fields.containsKey("$ADDITIONAL_URL_KEY$n")) n++
            entry.set("$ADDITIONAL_URL_KEY$n", url, false)
        }
        return true
    }
}
