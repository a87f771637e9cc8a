/*
 * Holds the database-wide settings read from and written to Meta: the name, the memory-protection
 * flags, the recycle bin state, history limits, custom data and unknown elements.
 */
package org.pelmevex.app.kdbx

import org.w3c.dom.Element
import java.util.UUID

class Meta {
    var databaseName = ""
    var protectTitle = false
    var protectUserName = false
    var protectPassword = true
    var protectUrl = false
    var protectNotes = false
    var recycleBinEnabled = true
    var recycleBinUuid: UUID? = null
    var recycleBinChanged = Times.nowSeconds()
    var historyMaxItems = 10
    var historyMaxSize = 6L * 1024 * 1024
    val customData: MutableMap<String, String> = LinkedHashMap()
    internal val extra: MutableList<Element> = mutableListOf()
}
