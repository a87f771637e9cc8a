package org.pelmevex.app.kdbx

import java.util.UUID

class KdbxDatabase(var params: KdbxParams, val meta: Meta, var root: Group, val binaries: MutableList<ByteArray>) {
    fun binaryFor(ref: Int): ByteArray? = binaries.getOrNull(ref)
    fun addBinary(bytes: ByteArray): Int = TODO()
    val recycleBin: Group? get() = TODO()
    fun findEntry(uuid: UUID): Entry? = TODO()
    fun parentOf(entry: Entry): Group? = TODO()
    fun allEntries(): List<Entry> = TODO()
    fun moveToRecycleBin(entry: Entry): Unit = TODO()

    companion object {
        fun create(name: String): KdbxDatabase = TODO()
    }
}
