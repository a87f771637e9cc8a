package org.pelmevex.app.kdbx

/**
 * By default, auto-type is enabled with no default sequence and no window associations.
 */
data class AutoType(
    var enabled: Boolean = true,
    var dataTransferObfuscation: Int = 0,
    var defaultSequence: String? = null,
    val associations: MutableList<AutoTypeAssociation> = mutableListOf(),
)
