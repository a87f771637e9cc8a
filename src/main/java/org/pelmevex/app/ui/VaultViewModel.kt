package org.pelmevex.app.ui

import android.app.Application
import android.net.Uri
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.pelmevex.app.R
import org.pelmevex.app.data.CsvPasswords
import org.pelmevex.app.data.HisnSettings
import org.pelmevex.app.data.Prefs
import org.pelmevex.app.data.ThemeMode
import org.pelmevex.app.data.VaultRepository
import org.pelmevex.app.data.VaultStatus
import org.pelmevex.app.data.runIoCatching
import org.pelmevex.app.kdbx.Entry

/** SKELETON — contract; bodies marked TODO are to be written. */
class VaultViewModel(app: Application) : AndroidViewModel(app) {
    val repo = VaultRepository.shared(app)
    val status: StateFlow<VaultStatus> get() = repo.status
    val settings: StateFlow<HisnSettings> =
        Prefs.settings(app).stateIn(viewModelScope, SharingStarted.Eagerly, HisnSettings())

    private val eventChannel = Channel<UiEvent>(Channel.BUFFERED)
    val events: Flow<UiEvent> = eventChannel.receiveAsFlow()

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

    // ---- vault (TODO) ----
    /** Busy while a vault operation runs (unlock, create, save). */
    val busy: StateFlow<Boolean> get() = TODO()
    /** The error of the last unlock/create attempt as a string resource, or null. */
    val unlockError: StateFlow<Int?> get() = TODO()
    fun finishOnboarding(): Unit = TODO()
    fun unlock(password: String, keyFile: Uri?): Unit = TODO()
    fun create(name: String, password: String, onDone: () -> Unit): Unit = TODO()
    fun lock(): Unit = TODO()
    /** Replaces the vault with the file at [uri] (after the replace dialog). */
    fun openDatabase(uri: Uri): Unit = TODO()

    // ---- entries (TODO) ----
    val query: StateFlow<String> get() = TODO()
    fun setQuery(query: String): Unit = TODO()
    /** Entries outside the recycle bin, or the search results for [query]. */
    val entries: StateFlow<List<Entry>> get() = TODO()
    fun entry(uuid: UUID): Entry? = TODO()
    fun saveEntry(entry: Entry, isNew: Boolean, onSaved: () -> Unit): Unit = TODO()
    fun deleteEntry(uuid: UUID, onDone: () -> Unit): Unit = TODO()
    /** Copies [text] to the clipboard, cleared after settings.clipboardClearSeconds. */
    fun copy(text: String, @StringRes message: Int): Unit = TODO()

    // ---- CSV import ----
    private val _csvPreview = MutableStateFlow<CsvPasswords.Parsed?>(null)
    /** The parsed file the preview dialog shows until it is imported or dismissed. */
    val csvPreview: StateFlow<CsvPasswords.Parsed?> = _csvPreview.asStateFlow()

    fun loadCsv(uri: Uri) {
        viewModelScope.launch {
            runIoCatching {
                val bytes = getApplication<Application>().contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                CsvPasswords.parse(bytes)
            }.onSuccess { _csvPreview.value = it }.onFailure { e ->
                when {
                    // CsvPasswords tells the two refusals apart only by their messages.
                    e !is CsvPasswords.CsvFormatException -> reportFailure(R.string.csv_import_failed, e.message)
                    e.message == "The file is empty" -> reportFailure(R.string.csv_import_empty, null)
                    else -> reportFailure(R.string.csv_import_unrecognised, null)
                }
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

    fun dismissCsvImport() {
        _csvPreview.value = null
    }

    // ---- biometric unlock (TODO) ----
    /** Asks for biometric authentication and stores the open vault's key behind it (the enable dialog). */
    fun enableBiometric(activity: FragmentActivity): Unit = TODO()
    /** Deletes the stored key and the keystore key (the disable dialog). */
    fun disableBiometric(): Unit = TODO()
    /** Unlocks with the stored key after a successful prompt. */
    fun unlockWithBiometric(activity: FragmentActivity): Unit = TODO()
}
