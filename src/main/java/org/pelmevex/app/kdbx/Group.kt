package org.pelmevex.app.kdbx

import org.w3c.dom.Element
import java.util.UUID

class Group(var uuid: UUID = UUID.randomUUID(), var name: String = "") {
    val entries: MutableList<Entry> = mutableListOf()
    val groups: MutableList<Group> = mutableListOf()
    var times = Times()
    /** The folder icon, which KDBX apps assume when a group names none. */
    var iconId = 48
    var notes = ""
    internal val extra: MutableList<Element> = mutableListOf()

    /** This group and all groups below it. */
    internal fun allGroups(): List<Group> = listOf(this) + groups.flatMap { it.allGroups() }
}
