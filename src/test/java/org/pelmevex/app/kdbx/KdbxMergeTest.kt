/*
 * Checks KdbxMerge.merge on two databases built in memory: which entries survive, which edit wins
 * by modification time, how deletion records and the recycle bin carry over, and that a second
 * merge adds nothing. merge writes into its first argument and returns a MergeResult of two
 * counts, both zero when nothing is new.
 */
package org.pelmevex.app.kdbx

import org.junit.Assert.assertEquals
import org.junit.Test

class KdbxMergeTest {
    /**
     * The Long given to Times is the time the merge compares, so 200 beats 100 below.
     */
    private fun entry(title: String, modified: Long) = Entry().apply {
        set("Title", title, false)
        times = Times(modified)
    }

    @Test
    fun mergeKeepsNewEntriesOfBothSidesAndTheNewerEditAndHonoursTombstones() {
        val mine = KdbxDatabase.create("v")
        val theirs = KdbxDatabase.create("v")
        val shared = entry("old", 100)
        mine.root.entries.add(shared)
        mine.root.entries.add(entry("mine only", 100))
        // Same uuid as shared but newer, so theirs' title wins and mine's "old" goes to history.
        theirs.root.entries.add(entry("new", 200).also { it.uuid = shared.uuid })
        val stale = entry("deleted there", 100).also { mine.root.entries.add(it) }
        // The deletion record at 150 is later than stale's 100, so the merge removes stale from
        // mine.
        theirs.deletedObjects.add(DeletedObject(stale.uuid, 150))
        val group = Group(name = "Sub").also { theirs.root.groups.add(it) }
        // The attachment's byte lives in theirs' binaries; after the merge it must resolve through
        // mine.
        group.entries.add(entry("theirs only", 100).apply { attachments.add(Attachment("a", theirs.addBinary(byteArrayOf(1)))) })

        assertEquals(KdbxMerge.MergeResult(1, 1), KdbxMerge.merge(mine, theirs))
        // Merging again changes nothing and does not duplicate history.
        assertEquals(KdbxMerge.MergeResult(0, 0), KdbxMerge.merge(mine, theirs))
        // One history entry only, even after two merges.
        assertEquals(listOf("old"), mine.findEntry(shared.uuid)!!.history.map { it.title })
        assertEquals(setOf("new", "mine only", "theirs only"), mine.allEntries().map { it.title }.toSet())
        val added = mine.allEntries().single { it.title == "theirs only" }
        // The added entry keeps its group, which now exists in mine.
        assertEquals("Sub", mine.parentOf(added)!!.name)
        assertEquals(1, mine.binaryFor(added.attachments.single().ref)!!.single().toInt())
    }

    @Test
    fun entriesMovedToTheRecycleBinLaterStayThereAndACopyWithoutABinTakesItOver() {
        val mine = KdbxDatabase.create("v")
        val theirs = KdbxDatabase.create("v")
        val mail = entry("Mail", 100).also { mine.root.entries.add(it) }
        theirs.root.entries.add(mail.copy())
        theirs.moveToRecycleBin(theirs.findEntry(mail.uuid)!!)
        theirs.moveToRecycleBin(entry("Bank", 100).also { theirs.root.entries.add(it) })

        // Mine has no recycle bin, so it takes over theirs' bin and uuid; Mail, binned there,
        // leaves mine's root as well.
        KdbxMerge.merge(mine, theirs)
        assertEquals(theirs.meta.recycleBinUuid, mine.meta.recycleBinUuid)
        assertEquals(setOf("Mail", "Bank"), mine.recycleBin!!.entries.map { it.title }.toSet())
        assertEquals(emptyList<Entry>(), mine.root.entries)
    }
}
