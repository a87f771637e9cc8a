package org.pelmevex.app.kdbx

import org.w3c.dom.Element
import java.util.UUID

/** One vault entry; [history] holds its older versions, oldest first. */
class Entry(var uuid: UUID = UUID.randomUUID()) {
    class Field(var value: String, var protected: Boolean)

    val fields: MutableMap<String, Field> = LinkedHashMap()
    var times = Times()
    val attachments: MutableList<Attachment> = mutableListOf()
    val history: MutableList<Entry> = mutableListOf()
    var autoType = AutoType()
    var iconId = 0
    var tags = ""

    /** XML elements not interpreted here (colors, custom data…), kept as read so a save loses nothing. */
    internal val extra: MutableList<Element> = mutableListOf()

    operator fun get(key: String): String = fields[key]?.value ?: ""

    fun set(key: String, value: String, protected: Boolean) {
        fields[key] = Field(value, protected)
    }

    val title: String get() = get("Title")
    val username: String get() = get("UserName")
    val password: String get() = get("Password")
    val url: String get() = get("URL")
    val notes: String get() = get("Notes")

    /** Deep copy with the same uuid; [extra] is shared, as nothing edits it. */
    fun copy(): Entry = Entry(uuid).also { c ->
        for ((key, f) in fields) c.set(key, f.value, f.protected)
        c.times = times.copy()
        c.attachments += attachments
        c.history += history.map { it.copy() }
        c.autoType = autoType.copy(associations = autoType.associations.toMutableList())
        c.iconId = iconId
        c.tags = tags
        c.extra += extra
    }
}
