package org.pelmevex.app.autofill

/** Maps a row index to the key of the item at that index. */
class EntryPickerItemsKey(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    /**
     * An out-of-range index makes List.get throw IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any? = key(items[index])
}
