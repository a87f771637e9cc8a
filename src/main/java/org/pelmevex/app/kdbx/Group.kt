package org.pelmevex.app.kdbx

import java.util.UUID

class Group(var uuid: UUID = UUID.randomUUID(), var name: String = "") {
    val entries: MutableList<Entry> = mutableListOf()
    val groups: MutableList<Group> = mutableListOf()
    var times = Times()
    var iconId = 48
    var notes = ""
}
