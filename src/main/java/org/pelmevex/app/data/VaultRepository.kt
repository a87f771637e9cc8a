package org.pelmevex.app.data

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow
import org.pelmevex.app.kdbx.Entry
import org.pelmevex.app.kdbx.KdbxMerge
import org.pelmevex.app.kdbx.Meta

/** SKELETON — contract only; bodies to be written. */
class VaultRepository(private val context: Context, val file: File = File(context.filesDir, "vault.kdbx")) {
    /** The biometric-wrapped composite key lives here; its presence is status.hasBiometric. */
    val biometricFile: File get() = TODO()
    val status: StateFlow<VaultStatus> get() = TODO()
    suspend fun create(name: String, password: String): Result<Unit> = TODO()
    suspend fun unlock(password: String, keyFile: ByteArray?): Result<Unit> = TODO()
    suspend fun unlockWithBiometric(cipherResult: ByteArray): Result<Unit> = TODO()
    fun lock(): Unit = TODO()
    suspend fun replaceWith(bytes: ByteArray): Result<Unit> = TODO()
    fun entries(): List<Entry> = TODO()
    fun entry(uuid: UUID): Entry? = TODO()
    fun search(query: String, includeRecycleBin: Boolean): List<Entry> = TODO()
    fun meta(): Meta? = TODO()
    suspend fun addEntry(entry: Entry): Result<Unit> = TODO()
    suspend fun updateEntry(entry: Entry): Result<Unit> = TODO()
    suspend fun deleteEntry(uuid: UUID): Result<Unit> = TODO()
    suspend fun importCsv(records: List<CsvPasswords.Record>, groupName: String): Result<Int> = TODO()
    fun noteActivity(): Unit = TODO()
    suspend fun lockIfIdle(): Unit = TODO()
    fun fileBytes(): ByteArray = TODO()
    suspend fun mergeFrom(bytes: ByteArray): Result<KdbxMerge.MergeResult> = TODO()
    fun compositeKey(): ByteArray? = TODO()
    fun refreshStatus(): Unit = TODO()

    companion object {
        fun shared(context: Context): VaultRepository = TODO()
    }
}
