/*
 * Pairs a window string with the auto-type sequence to use for it.
 */
package org.pelmevex.app.kdbx

data class AutoTypeAssociation(val window: String, val sequence: String)
