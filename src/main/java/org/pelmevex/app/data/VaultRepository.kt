package org.pelmevex.app.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.pelmevex.app.kdbx.Entry
import org.pelmevex.app.kdbx.Group
import org.pelmevex.app.kdbx.Kdbx
import org.pelmevex.app.kdbx.KdbxDatabase
import org.pelmevex.app.kdbx.KdbxException
import org.pelmevex.app.kdbx.KdbxInvalidKeyException
import org.pelmevex.app.kdbx.KdbxMerge
import org.pelmevex.app.kdbx.KdbxUnsupportedVersionException
import org.pelmevex.app.kdbx.Meta
import org.pelmevex.app.kdbx.Times

/**
 * The vault file in app storage and, while unlocked, its open database and composite key.
 *
 * Every change is written to the file at once; a failed write leaves the change in memory and
 * marks the status dirty until a later write succeeds.
 */
class VaultRepository(private val context: Context, val file: File = File(context.filesDir, "vault.kdbx")) {
    /** The composite key wrapped by the biometric keystore key; its presence is status.hasBiometric. */
    val biometricFile = File(file.parentFile, file.name + ".biometric")

    private var db: KdbxDatabase? = null
    private var key: ByteArray? = null
    private var name: String? = null
    private var dirty = false
    private val mutex = Mutex()
    @Volatile private var lastActivity = SystemClock.elapsedRealtime()

    private val _status = MutableStateFlow(currentStatus())
    val status: StateFlow<VaultStatus> = _status.asStateFlow()

    private fun currentStatus() = VaultStatus(
        state = when {
            db != null -> VaultState.Unlocked
            file.exists() -> VaultState.Locked
            else -> VaultState.NoDatabase
        },
        databaseName = db?.meta?.databaseName ?: name,
        filePath = file.path,
        hasBiometric = biometricFile.exists(),
        dirty = dirty,
    )

    fun refreshStatus() {
        _status.value = currentStatus()
    }

    // ---- opening and closing ----

    suspend fun create(name: String, password: String): Result<Unit> = io {
        val created = KdbxDatabase.create(name)
        val newKey = Kdbx.compositeKey(password, null)
        file.parentFile?.mkdirs()
        write(created, newKey)
        // A key wrapped for an earlier vault can't open this one.
        biometricFile.delete()
        open(created, newKey)
    }

    /** An empty [password] with a key file means the key file alone. */
    suspend fun unlock(password: String, keyFile: ByteArray?): Result<Unit> = io {
        val newKey = Kdbx.compositeKey(password.takeIf { it.isNotEmpty() || keyFile == null }, keyFile)
        open(read(newKey), newKey)
    }

    /** [cipherResult] is the composite key that the biometric prompt's cipher unwrapped. */
    suspend fun unlockWithBiometric(cipherResult: ByteArray): Result<Unit> = io {
        try {
            open(read(cipherResult), cipherResult)
        } catch (e: KdbxInvalidKeyException) {
            throw VaultException(VaultError.Biometric, "The stored key no longer opens the vault", e)
        }
    }

    fun lock() {
        db = null
        key?.fill(0)
        key = null
        refreshStatus()
    }

    /** The chosen file becomes the vault, locked; the stored biometric key belonged to the old one. */
    suspend fun replaceWith(bytes: ByteArray): Result<Unit> = io {
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        biometricFile.delete()
        name = null
        dirty = false
        lock()
    }

    private fun read(withKey: ByteArray): KdbxDatabase {
        if (!file.exists()) throw VaultException(VaultError.NotFound, "No vault file")
        return Kdbx.read(file.readBytes(), withKey)
    }

    private fun open(opened: KdbxDatabase, withKey: ByteArray) {
        db = opened
        key = withKey
        name = opened.meta.databaseName
        lastActivity = SystemClock.elapsedRealtime()
        refreshStatus()
    }

    // ---- reading ----

    fun meta(): Meta? = db?.meta

    fun compositeKey(): ByteArray? = key?.copyOf()

    fun fileBytes(): ByteArray = file.readBytes()

    /** Entries outside the recycle bin, by title. */
    fun entries(): List<Entry> = visible(includeRecycleBin = false)

    fun entry(uuid: UUID): Entry? = db?.findEntry(uuid)

    /** True when [deleteEntry] deletes the entry for good (see KdbxDatabase.deletesForGood). */
    fun deletesForGood(uuid: UUID): Boolean = db?.let { open -> open.findEntry(uuid)?.let(open::deletesForGood) } == true

    /** Title, user name, URL and notes, case-insensitively; a blank query gives [entries]. */
    fun search(query: String, includeRecycleBin: Boolean): List<Entry> {
        val q = query.trim()
        if (q.isEmpty()) return entries()
        return visible(includeRecycleBin).filter { e ->
            listOf(e.title, e.username, e.url, e.notes).any { it.contains(q, ignoreCase = true) }
        }
    }

    private fun visible(includeRecycleBin: Boolean): List<Entry> {
        val open = db ?: return emptyList()
        val hidden = if (includeRecycleBin) emptyList() else open.recycleBin?.allGroups().orEmpty()
        return open.root.allGroups().filter { it !in hidden }.flatMap { it.entries }.sortedBy { it.title.lowercase() }
    }

    // ---- changing ----

    suspend fun addEntry(entry: Entry): Result<Unit> = change { open ->
        stamp(entry)
        open.root.entries.add(entry)
    }

    /** Replaces the entry with the same uuid; the version it replaces goes into its history. */
    suspend fun updateEntry(entry: Entry): Result<Unit> = change { open ->
        val old = open.findEntry(entry.uuid) ?: throw VaultException(VaultError.NotFound, "No entry ${entry.uuid}")
        val parent = open.parentOf(old) ?: open.root
        entry.history.clear()
        entry.history.addAll(old.history)
        entry.history.add(old.copy().also { it.history.clear() })
        entry.times.lastModificationTime = Times.nowSeconds()
        parent.entries[parent.entries.indexOf(old)] = entry
    }

    suspend fun deleteEntry(uuid: UUID): Result<Unit> = change { open ->
        val entry = open.findEntry(uuid) ?: throw VaultException(VaultError.NotFound, "No entry $uuid")
        open.moveToRecycleBin(entry)
    }

    /** Adds the records as entries of one new group named [groupName]; returns how many. */
    suspend fun importCsv(records: List<CsvPasswords.Record>, groupName: String): Result<Int> = change { open ->
        val group = Group(name = groupName)
        records.mapTo(group.entries) { CsvPasswords.toEntry(it, open.meta) }
        open.root.groups.add(group)
        records.size
    }

    /** Opens [bytes] with the open vault's key and merges it in (sync and backup import). */
    suspend fun mergeFrom(bytes: ByteArray): Result<KdbxMerge.MergeResult> = change { open ->
        val other = Kdbx.read(bytes, key!!)
        try {
            KdbxMerge.merge(open, other)
        } catch (e: Exception) {
            throw VaultException(VaultError.MergeFailed, e.message ?: "Merge failed", e)
        }
    }

    private fun stamp(entry: Entry) {
        val now = Times.nowSeconds()
        entry.times.creationTime = now
        entry.times.lastModificationTime = now
        entry.times.lastAccessTime = now
    }

    /** Runs [block] on the open database, then writes the file under a copy of the key, which a lock() meanwhile can't zero. */
    private suspend fun <T> change(block: (KdbxDatabase) -> T): Result<T> = io {
        val withKey = key?.copyOf()
        val open = db ?: throw VaultException(VaultError.Locked, "The vault is locked")
        val result = block(open)
        write(open, withKey!!)
        result
    }

    /** Writes through a temporary file, so a failed write never leaves half a vault. */
    private fun write(database: KdbxDatabase, withKey: ByteArray) {
        try {
            val tmp = File(file.path + ".tmp")
            tmp.writeBytes(Kdbx.write(database, withKey))
            if (!tmp.renameTo(file)) throw IOException("Could not replace ${file.name}")
            dirty = false
        } catch (e: Exception) {
            dirty = true
            refreshStatus()
            throw VaultException(VaultError.SaveFailed, e.message ?: "Save failed", e)
        }
        refreshStatus()
    }

    private suspend fun <T> io(block: suspend () -> T): Result<T> =
        runIoCatching { mutex.withLock { block() } }.fold({ Result.success(it) }, { Result.failure(classify(it)) })

    private fun classify(e: Throwable): VaultException = when (e) {
        is VaultException -> e
        is KdbxInvalidKeyException -> VaultException(VaultError.InvalidCredentials, e.message ?: "Wrong key", e)
        is KdbxUnsupportedVersionException -> VaultException(VaultError.Invalid, "unsupported", e)
        is KdbxException -> VaultException(VaultError.CorruptFile, e.message ?: "Corrupt file", e)
        is FileNotFoundException -> VaultException(VaultError.NotFound, e.message ?: "Not found", e)
        is IOException -> VaultException(VaultError.Io, e.message ?: "I/O error", e)
        else -> VaultException(VaultError.CorruptFile, e.message ?: e.toString(), e)
    }

    // ---- idle lock ----

    fun noteActivity() {
        lastActivity = SystemClock.elapsedRealtime()
    }

    /**
     * Locks once HisnSettings.autoLockSeconds have passed since the last activity: -1 never,
     * 0 on any check (the app or its autofill window was left).
     */
    suspend fun lockIfIdle() = lockIfIdle(Prefs.settings(context).first().autoLockSeconds)

    private fun lockIfIdle(seconds: Int) {
        if (db != null && seconds >= 0 && SystemClock.elapsedRealtime() - lastActivity >= seconds * 1000L) lock()
    }

    /** Locks on screen off (with lockOnScreenOff) and when idle, whether or not an activity is there. */
    private fun watch() = MainScope().launch {
        val settings = Prefs.settings(context).stateIn(this)
        // SCREEN_OFF is only sent to receivers registered at run time, never to manifest ones.
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (settings.value.lockOnScreenOff) lock()
            }
        }, IntentFilter(Intent.ACTION_SCREEN_OFF))
        // 0 ("immediately") is handled on leaving the app, -1 never locks.
        while (true) {
            settings.value.autoLockSeconds.let { if (it > 0) lockIfIdle(it) }
            delay(1000)
        }
    }

    companion object {
        @Volatile private var instance: VaultRepository? = null

        /** One repository per process, over the application context's vault file, watching for locks. */
        fun shared(context: Context): VaultRepository {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: synchronized(this) {
                instance?.takeIf { it.context === app } ?: VaultRepository(app).also { instance = it; it.watch() }
            }
        }
    }
}
