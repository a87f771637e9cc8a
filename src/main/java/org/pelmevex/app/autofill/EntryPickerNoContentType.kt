package org.pelmevex.app.autofill

// Default item mapping for the picker list: yields null for every row.
object EntryPickerNoContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument and returns null for every item, null included.
     */
    override fun invoke(it: Any?): Nothing? = null
}
