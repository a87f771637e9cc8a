package org.pelmevex.app.ui

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.pelmevex.app.R
import org.pelmevex.app.data.CsvPasswords
import org.pelmevex.app.data.HisnSettings
import org.pelmevex.app.data.Prefs
import org.pelmevex.app.data.ThemeMode
import org.pelmevex.app.data.VaultError
import org.pelmevex.app.data.VaultException
import org.pelmevex.app.data.VaultRepository
import org.pelmevex.app.data.runIoCatching
import org.pelmevex.app.kdbx.Entry
import org.pelmevex.app.sync.SyncManager

/** The app's state for its screens: the vault's status and entries, the settings, and one-shot [UiEvent]s. */
class VaultViewModel(app: Application) : AndroidViewModel(app) {
    val repo = VaultRepository.shared(app)
    val sync = SyncManager(app, repo)
    val status = repo.status
    val settings = Prefs.settings(app).stateIn(viewModelScope, SharingStarted.Eagerly, HisnSettings())

    private val eventChannel = Channel<UiEvent>(Channel.BUFFERED)
    val events = eventChannel.receiveAsFlow()

    fun noteActivity() = repo.noteActivity()

    fun message(@StringRes message: Int, vararg args: Any) {
        eventChannel.trySend(UiEvent.Message(message, args.toList()))
    }

    fun reportFailure(@StringRes message: Int, detail: String?) {
        eventChannel.trySend(UiEvent.Failure(message, detail))
    }

    // ---- settings ----
    private fun updateSettings(transform: (HisnSettings) -> HisnSettings) {
        viewModelScope.launch {
            runCatching { Prefs.updateSettings(getApplication(), transform) }
                .onFailure { reportFailure(R.string.error_settings_write_failed, it.message) }
        }
    }

    fun setAutoLockSeconds(seconds: Int) = updateSettings { it.copy(autoLockSeconds = seconds) }
    fun setLockOnScreenOff(enabled: Boolean) = updateSettings { it.copy(lockOnScreenOff = enabled) }
    fun setClipboardClearSeconds(seconds: Int) = updateSettings { it.copy(clipboardClearSeconds = seconds) }
    fun setHidePasswords(enabled: Boolean) = updateSettings { it.copy(hidePasswords = enabled) }
    fun setBlockScreenshots(enabled: Boolean) = updateSettings { it.copy(blockScreenshots = enabled) }
    fun setThemeMode(mode: ThemeMode) = updateSettings { it.copy(theme = mode) }
    fun setSearchIncludesRecycleBin(enabled: Boolean) = updateSettings { it.copy(searchIncludesRecycleBin = enabled) }
    fun setOfferSave(enabled: Boolean) = updateSettings { it.copy(offerSave = enabled) }

    // ---- vault ----
    private val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()
    private val _unlockError = MutableStateFlow<Int?>(null)
    /** The last unlock/create/open failure, as a string resource. */
    val unlockError = _unlockError.asStateFlow()

    /** MainActivity calls it when the app is left: "immediately" locks here. */
    fun onBackground() {
        if (settings.value.autoLockSeconds == 0) repo.lock()
    }

    fun finishOnboarding() = Prefs.setFastOnboarded(getApplication())

    fun unlock(password: String, keyFile: Uri?) = attempt {
        val key = keyFile?.let { read(it).getOrElse { e -> return@attempt Result.failure(e) } }
        repo.unlock(password, key)
    }

    fun create(name: String, password: String, onDone: () -> Unit) = attempt(onDone) { repo.create(name, password) }

    fun lock() = repo.lock()

    /** Replaces the vault with the file at [uri] (after the replace dialog). */
    fun openDatabase(uri: Uri) = attempt { read(uri).fold({ repo.replaceWith(it) }, { Result.failure(it) }) }

    /** A chosen file's bytes; one that can't be read counts as not found. */
    private suspend fun read(uri: Uri) = runIoCatching {
        getApplication<Application>().contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }.recoverCatching { throw VaultException(VaultError.NotFound, it.toString(), it) }

    /** Runs an unlock/create/open step; its failure becomes [unlockError]. */
    private fun attempt(onDone: () -> Unit = {}, block: suspend () -> Result<Unit>) {
        viewModelScope.launch {
            _busy.value = true
            _unlockError.value = null
            val result = block()
            _busy.value = false
            result.onSuccess { onDone() }.onFailure { e ->
                _unlockError.value = when ((e as? VaultException)?.error) {
                    VaultError.InvalidCredentials -> R.string.unlock_wrong_credentials
                    VaultError.CorruptFile -> R.string.error_corrupt_file
                    VaultError.Invalid -> R.string.error_unsupported_version
                    VaultError.NotFound -> R.string.error_file_not_found
                    VaultError.SaveFailed -> R.string.create_error_store
                    else -> R.string.error_unlock_failed
                }
            }
        }
    }

    // ---- entries ----
    private val _query = MutableStateFlow("")
    val query = _query.asStateFlow()
    fun setQuery(query: String) { _query.value = query }

    /** Bumped after each change, since a change may leave [status] equal and so not re-emitted. */
    private val revision = MutableStateFlow(0)

    fun refreshEntries() { revision.value++ }

    /** Entries outside the recycle bin, or the search results for [query]; none while locked. */
    val entries = combine(query, status, settings, revision) { query, _, settings, _ ->
        repo.search(query, settings.searchIncludesRecycleBin)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    fun entry(uuid: UUID): Entry? = repo.entry(uuid)

    fun saveEntry(entry: Entry, isNew: Boolean, onSaved: () -> Unit) =
        change(R.string.msg_entry_saved, R.string.db_save_failed, onSaved) {
            if (isNew) repo.addEntry(entry) else repo.updateEntry(entry)
        }

    /** True when [deleteEntry] deletes the entry for good: it is in the recycle bin already, or the bin is off. */
    fun deletesForGood(uuid: UUID) = repo.deletesForGood(uuid)

    fun deleteEntry(uuid: UUID) = change(
        if (deletesForGood(uuid)) R.string.msg_entry_deleted else R.string.entry_moved_to_recycle_bin, R.string.error_delete_failed,
    ) { repo.deleteEntry(uuid) }

    private fun change(@StringRes done: Int, @StringRes failed: Int, onDone: () -> Unit = {}, block: suspend () -> Result<Unit>) {
        viewModelScope.launch {
            _busy.value = true
            val result = block()
            _busy.value = false
            refreshEntries()
            result.onSuccess { message(done); onDone() }.onFailure { reportFailure(failed, it.message) }
        }
    }

    private val clipboard get() = getApplication<Application>().getSystemService(ClipboardManager::class.java)!!
    private val mainHandler = Handler(Looper.getMainLooper())
    // Posted on the main looper rather than in viewModelScope, so the clip is still cleared after
    // the activity has finished.
    private val clearClip = Runnable {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) clipboard.clearPrimaryClip() else clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
    }

    /** Copies [text] to the clipboard, cleared after settings.clipboardClearSeconds. */
    fun copy(text: String, @StringRes message: Int) {
        clipboard.setPrimaryClip(ClipData.newPlainText("", text))
        mainHandler.removeCallbacks(clearClip)
        val seconds = settings.value.clipboardClearSeconds
        if (seconds > 0) {
            mainHandler.postDelayed(clearClip, seconds * 1000L)
            eventChannel.trySend(UiEvent.CopiedWithTimer(message, seconds))
        } else {
            message(message)
        }
    }

    // ---- CSV import ----
    private val _csvPreview = MutableStateFlow<CsvPasswords.Parsed?>(null)
    /** The parsed file the preview dialog shows until it is imported or dismissed. */
    val csvPreview: StateFlow<CsvPasswords.Parsed?> = _csvPreview.asStateFlow()

    fun loadCsv(uri: Uri) {
        viewModelScope.launch {
            runIoCatching { CsvPasswords.parse(getApplication<Application>().contentResolver.openInputStream(uri)!!.use { it.readBytes() }) }
                .onSuccess { _csvPreview.value = it }
                .onFailure { e ->
                    // CsvPasswords tells its two refusals apart only by their messages.
                    val refusal = if (e.message == "The file is empty") R.string.csv_import_empty else R.string.csv_import_unrecognised
                    if (e is CsvPasswords.CsvFormatException) reportFailure(refusal, null) else reportFailure(R.string.csv_import_failed, e.message)
                }
        }
    }

    /** Adds the previewed records as entries of one new group and saves the vault. */
    fun confirmCsvImport() {
        val parsed = _csvPreview.value ?: return
        _csvPreview.value = null
        viewModelScope.launch {
            repo.importCsv(parsed.records, getApplication<Application>().getString(R.string.csv_import_group))
                .onSuccess { message(R.string.csv_import_done, it) }
                .onFailure { reportFailure(R.string.csv_import_failed, it.message) }
        }
    }

    fun dismissCsvImport() { _csvPreview.value = null }

    // ---- biometric unlock ----
    /** Prompts, then stores the open vault's key behind the keystore key. */
    fun enableBiometric(activity: FragmentActivity) = Biometrics.enable(activity, repo) { ok ->
        if (ok) updateSettings { it.copy(biometricUnlock = true) }
        message(if (ok) R.string.msg_biometric_enabled else R.string.error_biometric_enable_failed)
    }

    /** Deletes the stored key and the keystore key. */
    fun disableBiometric() {
        Biometrics.disable(repo)
        updateSettings { it.copy(biometricUnlock = false) }
        message(R.string.msg_biometric_disabled)
    }

    /** Unlocks with the stored key after a successful prompt; failures show as [unlockError]. */
    fun unlockWithBiometric(activity: FragmentActivity) {
        _unlockError.value = null
        Biometrics.unlock(activity, repo, { key ->
            viewModelScope.launch {
                repo.unlockWithBiometric(key).onFailure { _unlockError.value = R.string.error_biometric_unlock_failed }
            }
        }) { _unlockError.value = it }
    }
}
