package org.pelmevex.app.kdbx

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
}
