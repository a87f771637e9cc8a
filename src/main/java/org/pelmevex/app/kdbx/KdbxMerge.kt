package org.pelmevex.app.kdbx

import org.pelmevex.app.data.EntryByLastModified

/** Merges one vault into another by UUID, the way KDBX apps synchronise two copies. */
object KdbxMerge {
    data class MergeResult(val added: Int, val updated: Int)

    /**
     * The newer version of an entry wins and the older joins its history; entries and groups only in
     * [from] are added (under the group of the same uuid, else root); the later move of an entry wins.
     * Tombstones count both ways: an entry deleted after its last edit stays deleted.
     */
    fun merge(into: KdbxDatabase, from: KdbxDatabase): MergeResult {
        val byAge = EntryByLastModified()
        val mine = into.allEntries().associateBy { it.uuid }
        val deletedHere = into.deletedObjects.associate { it.uuid to it.deletionTime }
        var added = 0
        var updated = 0

        fun walk(src: Group, dst: Group) {
            for (e in src.entries) {
                val old = mine[e.uuid]
                val theirs = e.copy()
                // Incoming binaries move into this vault's pool, for the entry and its history alike.
                for (version in listOf(theirs) + theirs.history) {
                    version.attachments.replaceAll { Attachment(it.name, into.addBinary(from.binaryFor(it.ref) ?: ByteArray(0))) }
                }
                if (old == null) {
                    if ((deletedHere[e.uuid] ?: Long.MIN_VALUE) >= e.times.lastModificationTime) continue
                    dst.entries.add(theirs)
                    added++
                    continue
                }
                val kept = if (byAge.compare(theirs, old) > 0) {
                    addHistory(theirs, old)
                    into.parentOf(old)?.entries?.let { it[it.indexOf(old)] = theirs }
                    updated++
                    theirs
                } else {
                    addHistory(old, theirs)
                    old
                }
                // The copy that moved the entry later (to its recycle bin, say) has its group and time kept.
                if (e.times.locationChanged > old.times.locationChanged) {
                    into.parentOf(kept)?.entries?.remove(kept)
                    dst.entries.add(kept)
                }
                kept.times.locationChanged = maxOf(e.times.locationChanged, old.times.locationChanged)
            }
            for (g in src.groups) {
                val target = into.findGroup(g.uuid) ?: Group(g.uuid, g.name).also {
                    it.notes = g.notes
                    it.iconId = g.iconId
                    it.times = g.times.copy()
                    it.extra += g.extra
                    dst.groups.add(it)
                }
                walk(g, target)
            }
        }
        walk(from.root, into.root)
        // A copy without a recycle bin takes over the other's, so that the entries in it stay deleted.
        if (into.recycleBin == null && from.recycleBin != null) {
            into.meta.recycleBinUuid = from.meta.recycleBinUuid
            into.meta.recycleBinChanged = from.meta.recycleBinChanged
        }

        for (d in from.deletedObjects) {
            val e = into.findEntry(d.uuid)
            if (e != null && e.times.lastModificationTime <= d.deletionTime) into.parentOf(e)?.entries?.remove(e)
            if (into.deletedObjects.none { it.uuid == d.uuid }) into.deletedObjects.add(d)
        }
        return MergeResult(added, updated)
    }

    /** Puts [loser] and its history into [winner]'s history: one version per modification time, oldest first. */
    private fun addHistory(winner: Entry, loser: Entry) {
        val versions = winner.history + loser.copy().also { it.history.clear() } + loser.history
        val merged = versions.filter { it.times.lastModificationTime != winner.times.lastModificationTime }
            .distinctBy { it.times.lastModificationTime }
            .sortedWith(EntryByLastModified())
        winner.history.clear()
        winner.history += merged
    }
}
