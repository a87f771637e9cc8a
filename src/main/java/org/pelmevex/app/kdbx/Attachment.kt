package org.pelmevex.app.kdbx

/** @param ref index into the database binary pool. */
data class Attachment(val name: String, val ref: Int)
