package org.pelmevex.app.kdbx

import java.util.UUID

class Entry(var uuid: UUID = UUID.randomUUID()) {
    class Field(var value: String, var protected: Boolean)

    val fields: MutableMap<String, Field> = LinkedHashMap()
    var times = Times()
    val attachments: MutableList<Attachment> = mutableListOf()
    val history: MutableList<Entry> = mutableListOf()
    var autoType = AutoType()
    var iconId = 0
    var tags = ""

    operator fun get(key: String): String = fields[key]?.value ?: ""
    fun set(key: String, value: String, protected: Boolean) { fields[key] = Field(value, protected) }
    val title get() = get("Title")
    val username get() = get("UserName")
    val password get() = get("Password")
    val url get() = get("URL")
    val notes get() = get("Notes")
    fun copy(): Entry = TODO()
}
