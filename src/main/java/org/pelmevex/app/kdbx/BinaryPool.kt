package org.pelmevex.app.kdbx

/** Renumbers a database's binaries: deduped by content, numbered in the order the entries reference them. */
internal class BinaryPool(private val db: KdbxDatabase) {
    private val data = mutableListOf<ByteArray>()
    private val byOldRef = HashMap<Int, Int>()
    private val byContent = HashMap<String, Int>()   // hash -> new ref

    init {
        // Numbering is fixed here, in write order, so later refFor calls return refs already
        // assigned.
        for (e in entriesInWriteOrder(db.root)) {
            for (a in e.attachments) refFor(a.ref)
        }
    }

    // the binaries in the new numbering
    fun getData(): List<ByteArray> = data

    fun refFor(oldRef: Int): Int {
        byOldRef[oldRef]?.let { return it }
        // A ref with no stored binary counts as empty bytes, so every such ref shares one slot.
        val bytes = db.binaryFor(oldRef) ?: ByteArray(0)
        val hash = base64Encode(Crypto.sha256(bytes))
        // Only unseen content is appended, so new refs run densely from 0. For example, old refs
        // 7, 3, 9, where 9 holds the same bytes as 7, become 0, 1, 0.
        val newRef = byContent.getOrPut(hash) {
            data.add(bytes)
            data.size - 1
        }
        return byOldRef.getOrPut(oldRef) { newRef }
    }

    companion object {
        /** All entries with their history, in write order: each group's entries, then its sub-groups recursively. */
        fun entriesInWriteOrder(root: Group): List<Entry> {
            val list = mutableListOf<Entry>()
            fun walk(group: Group) {
                // History follows its own entry, so attachments of older versions are numbered
                // right after the current ones.
                for (e in group.entries) { list.add(e); list.addAll(e.history) }
                for (g in group.groups) walk(g)
            }
            walk(root)
            return list
        }
    }
}
