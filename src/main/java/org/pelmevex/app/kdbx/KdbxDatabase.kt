package org.pelmevex.app.kdbx

import java.util.UUID

/** An opened vault. Attachments point into [binaries] by index. */
class KdbxDatabase(var params: KdbxParams, val meta: Meta, var root: Group, val binaries: MutableList<ByteArray>) {
    /** Tombstones of deleted entries and groups, which merges honour. */
    val deletedObjects: MutableList<DeletedObject> = mutableListOf()

    val recycleBin: Group? get() = meta.recycleBinUuid?.let { findGroup(it) }

    fun binaryFor(ref: Int): ByteArray? = binaries.getOrNull(ref)

    /** Returns the ref of [bytes], reusing an equal binary already in the pool. */
    fun addBinary(bytes: ByteArray): Int {
        val i = binaries.indexOfFirst { it.contentEquals(bytes) }
        if (i >= 0) return i
        binaries.add(bytes)
        return binaries.size - 1
    }

    fun findEntry(uuid: UUID): Entry? = allEntries().firstOrNull { it.uuid == uuid }

    fun parentOf(entry: Entry): Group? = root.allGroups().firstOrNull { g -> g.entries.any { it === entry } }

    /** Every entry in every group; history versions are not included. */
    fun allEntries(): List<Entry> = root.allGroups().flatMap { it.entries }

    internal fun findGroup(uuid: UUID): Group? = root.allGroups().firstOrNull { it.uuid == uuid }

    /**
     * Moves [entry] into the recycle bin, creating the bin under root when there is none yet.
     * An entry already in the bin (or when the bin is disabled) is deleted for good and leaves a tombstone.
     */
    fun moveToRecycleBin(entry: Entry) {
        val parent = parentOf(entry) ?: return
        val now = Times.nowSeconds()
        parent.entries.remove(entry)
        val bin = recycleBin
        if (!meta.recycleBinEnabled || (bin != null && parent in bin.allGroups())) {
            deletedObjects.add(DeletedObject(entry.uuid, now))
            return
        }
        val target = bin ?: Group(name = "Recycle Bin").also {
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
        fun create(name: String): KdbxDatabase {
            val meta = Meta().apply { databaseName = name }
            return KdbxDatabase(KdbxParams(), meta, Group(name = name), mutableListOf())
        }
    }
}
