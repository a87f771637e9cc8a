package org.pelmevex.app.kdbx

import java.util.UUID

/** A tombstone the format keeps so a merge can tell "deleted here" from "never seen". */
data class DeletedObject(val uuid: UUID, val deletionTime: Long)
