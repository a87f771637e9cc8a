/*
 * Content-type function that returns null for any item it is given.
 */
package org.pelmevex.app.autofill

internal object SaveFormNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
