/*
 * Answers Android autofill fill and save requests. A fill request reads the latest screen into an
 * AutofillForm and stops at once when it has neither a user-name nor a password field. Otherwise
 * it launches a coroutine that builds the response: when the vault is unlocked, the matching
 * entries go to AutofillFlow; when it is locked, or that yields nothing, the response holds one
 * item that opens the picker, plus save info when saving is offered. A save request passes the
 * target, user name and password to AutofillSaveActivity. The scope lives as long as the service
 * and is cancelled in onDestroy.
 */
package org.pelmevex.app.autofill

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.pelmevex.app.R
import org.pelmevex.app.data.Prefs
import org.pelmevex.app.data.VaultState
import org.pelmevex.app.data.runIoCatching

/** Answers fill requests with the matching entries (else one item that opens the picker); saves go to [AutofillSaveActivity]. */
class HisnAutofillService : AutofillService() {
    private val scope = MainScope()

    override fun onDestroy() {
        // Cancels fill jobs still running, so their callbacks are never answered after the service
        // is gone.
        scope.cancel()
        super.onDestroy()
    }

    override fun onFillRequest(request: FillRequest, cancellationSignal: CancellationSignal, callback: FillCallback) {
        // The last fill context holds the most recent structure of the screen.
        val form = AutofillForm(request.fillContexts.last().structure)
        // onSuccess(null) tells the system there is nothing to fill.
        if (form.usernameId == null && form.passwordId == null) return callback.onSuccess(null)
        val job = scope.launch {
            // A failure answers "nothing to fill" rather than leaving the request to time out.
            val response = runIoCatching { responseFor(form) }.getOrNull()
            callback.onSuccess(response)
        }
        // When the system gives up on the request, the job is cancelled and no response is sent.
        cancellationSignal.setOnCancelListener { job.cancel() }
    }

    private suspend fun responseFor(form: AutofillForm): FillResponse {
        val target = targetOf(form)
        val repo = AutofillVault.settle(this)
        val offerSave = Prefs.settings(this).first().offerSave
        val unlocked = repo.status.value.state == VaultState.Unlocked
        if (unlocked) {
            // Entries whose score is null are dropped. sortedByDescending is stable, so entries
            // with equal scores keep the title order that entries() gives.
            val matches = repo.entries().mapNotNull { e -> AutofillMatcher.scoreOf(e, target)?.let { e to it } }
                .sortedByDescending { it.second }.map { it.first }
            // A null response from fillResponseFor falls through to the single picker item below.
            AutofillFlow.fillResponseFor(this, matches, form.usernameId, form.passwordId, target, offerSave)
                ?.let { return it }
        }
        // Locked, or nothing matched: a single item that opens the picker.
        val response = FillResponse.Builder()
        val title = getString(if (unlocked) R.string.autofill_search_in_hisn else R.string.autofill_unlock_title)
        val picker = AutofillFlow.pickerSender(this, target, form.usernameId, form.passwordId)
        DatasetBuilder.authDataset(this, form.usernameId, form.passwordId, title, target.displayName(), picker)
            ?.let { response.addDataset(it) }
        if (offerSave) DatasetBuilder.saveInfo(form.usernameId, form.passwordId)?.let { response.setSaveInfo(it) }
        return response.build()
    }

    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        val form = AutofillForm(request.fillContexts.last().structure)
        // Without a typed password there is nothing to store, so the save is refused with a
        // message.
        if (form.password.isNullOrEmpty()) return callback.onFailure(getString(R.string.autofill_save_nothing))
        val intent = AutofillConstants.writeTarget(Intent(this, AutofillSaveActivity::class.java), targetOf(form))
            .putExtra(AutofillConstants.EXTRA_USERNAME, form.username)
            .putExtra(AutofillConstants.EXTRA_PASSWORD, form.password)
        // From API 28 the system starts the window; before, a service may start it itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // All requests use request code 0, so FLAG_CANCEL_CURRENT replaces an earlier pending
            // intent and the new extras are the ones delivered.
            val flags = PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            callback.onSuccess(PendingIntent.getActivity(this, 0, intent, flags).intentSender)
        } else {
            // NEW_TASK is needed because a service is not an activity context.
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            callback.onSuccess()
        }
    }

    private fun targetOf(form: AutofillForm): AutofillTarget {
        // When the package is unknown or its lookup fails, the label is null instead of the
        // request failing.
        val label = runCatching {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(form.packageName, 0)).toString()
        }.getOrNull()
        return AutofillTarget.of(form.packageName, form.webDomain, label)
    }
}
