package org.pelmevex.app.kdbx

object KdbxMerge {
    data class MergeResult(val added: Int, val updated: Int)
    fun merge(into: KdbxDatabase, from: KdbxDatabase): MergeResult = TODO()
}
