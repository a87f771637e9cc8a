/*
 * Turns a per-item key function into a lookup by index over the list.
 */
package org.pelmevex.app.autofill

internal class SaveFormItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
