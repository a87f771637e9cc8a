/*
 * Applies contentType to the item at an index; a bad index throws.
 */
package org.pelmevex.app.autofill

class EntryPickerItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
