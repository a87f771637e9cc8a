package org.pelmevex.app.ui

import java.util.UUID

/** Route strings of HisnApp's navigation graph. */
object Routes {
    /** Routes that stay reachable while the vault is locked. */
    val OUTSIDE_VAULT = setOf("welcome", "unlock", "create")

    fun detail(uuid: UUID) = "entries/$uuid"

    fun edit(uuid: UUID) = "edit/$uuid"
}
