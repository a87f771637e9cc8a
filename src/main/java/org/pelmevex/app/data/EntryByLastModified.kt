/*
 * Sorts entries ascending by last-modification time, so the oldest modified entry comes first.
 */
package org.pelmevex.app.data

import org.pelmevex.app.kdbx.Entry

/** Orders entries by last-modification time. */
internal class EntryByLastModified : Comparator<Entry> {
    override fun compare(first: Entry, second: Entry): Int = compareValues(first.times.lastModificationTime, second.times.lastModificationTime)
}
