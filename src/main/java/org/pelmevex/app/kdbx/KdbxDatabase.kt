package org.pelmevex.app.kdbx

import java.util.UUID

/** A tombstone the format keeps so a merge can tell "deleted here" from "never seen". */
data class DeletedObject(val uuid: UUID, val deletionTime: Long)

/** An opened vault. Attachments point into [binaries] by index. */
class KdbxDatabase(var params: KdbxParams, val meta: Meta, var root: Group, val binaries: MutableList<ByteArray>) {
    val deletedObjects: MutableList<DeletedObject> = mutableListOf()

    val recycleBin: Group? get() = meta.recycleBinUuid?.let { findGroup(it) }

    fun binaryFor(ref: Int): ByteArray? = binaries.getOrNull(ref)

    /** Returns the ref of [bytes], reusing an equal binary already in the pool. */
    fun addBinary(bytes: ByteArray): Int =
        binaries.indexOfFirst { it.contentEquals(bytes) }.takeIf { it >= 0 } ?: binaries.size.also { binaries.add(bytes) }

    fun findEntry(uuid: UUID): Entry? = allEntries().firstOrNull { it.uuid == uuid }

    fun parentOf(entry: Entry): Group? = root.allGroups().firstOrNull { g -> g.entries.any { it === entry } }

    /** Every entry in every group, without history. */
    fun allEntries(): List<Entry> = root.allGroups().flatMap { it.entries }

    internal fun findGroup(uuid: UUID): Group? = root.allGroups().firstOrNull { it.uuid == uuid }

    /** True when [moveToRecycleBin] deletes [entry] for good: the bin is disabled, or the entry is in it already. */
    fun deletesForGood(entry: Entry): Boolean = !meta.recycleBinEnabled || recycleBin?.allGroups()?.contains(parentOf(entry)) == true

    /** Creates the bin under root when there is none yet. From the bin (or with it disabled) the entry is gone for good. */
    fun moveToRecycleBin(entry: Entry) {
        val parent = parentOf(entry) ?: return
        val now = Times.nowSeconds()
        val forGood = deletesForGood(entry)
        parent.entries.remove(entry)
        if (forGood) {
            deletedObjects.add(DeletedObject(entry.uuid, now))
            return
        }
        val target = recycleBin ?: Group(name = "Recycle Bin").also {
            it.iconId = 43
            root.groups.add(it)
            meta.recycleBinUuid = it.uuid
            meta.recycleBinChanged = now
        }
        target.entries.add(entry)
        entry.times.locationChanged = now
    }

    companion object {
        /** A new empty vault in the format used for new files: KDBX 4.0, AES-256, Argon2d, gzip. */
        fun create(name: String): KdbxDatabase =
            KdbxDatabase(KdbxParams(), Meta().apply { databaseName = name }, Group(name = name), mutableListOf())
    }
}
