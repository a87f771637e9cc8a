/*
 * Robolectric tests drive HisnAutofillService end to end. Each test creates a vault through
 * AutofillVault's repository, fakes a login screen as an AssistStructure, sends fill or save
 * requests to the service and captures the callback result. Locked cases follow the authentication
 * IntentSender into AutofillPickerActivity or AutofillSaveActivity and unlock through the Compose
 * UI. They then check the returned dataset or a newly unlocked VaultRepository. Vault work runs on
 * other threads, so await polls while idling the main looper.
 */
package org.pelmevex.app.autofill

import android.app.Activity
import android.app.assist.AssistStructure
import android.content.ComponentName
import android.content.IntentSender
import android.os.CancellationSignal
import android.os.Looper
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.service.autofill.ISaveCallback
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.text.InputType
import android.view.View
import android.view.ViewStructure
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.IntentCompat
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pelmevex.app.data.VaultRepository
import org.pelmevex.app.kdbx.Entry
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender

@RunWith(RobolectricTestRunner::class)
class AutofillTest {
    /**
     * The empty rule starts no activity; tests build their activities with Robolectric, and the
     * rule only finds their Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Both are getters, so each use calls AutofillVault.repository and setupService again; every
     * request goes to a newly set up service.
     */
    private val repo get() = AutofillVault.repository(context)
    private val service get() = Robolectric.setupService(HisnAutofillService::class.java)

    /**
     * The master password "secret" is what unlockInWindow types and fresh passes to unlock.
     */
    private fun vault(vararg entries: Entry) = runBlocking {
        repo.create("Home", "secret").getOrThrow()
        entries.forEach { repo.addEntry(it).getOrThrow() }
    }

    /**
     * Assertions rely on these prefixes: entry "App" has user name "u-App" and password "p-App",
     * and only the password is flagged protected.
     */
    private fun entry(title: String, url: String = "") = Entry().apply {
        set("Title", title, false)
        set("UserName", "u-$title", false)
        set("Password", "p-$title", true)
        set("URL", url, false)
    }

    /** A login screen: user name found by its hint, password by its input type. */
    private fun structure(pkg: String, domain: String? = null, user: String = "", pass: String? = ""): AssistStructure {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val layout = LinearLayout(activity)
        // The user name field is identified only by its autofill hint.
        layout.addView(EditText(activity).apply { setAutofillHints(View.AUTOFILL_HINT_USERNAME); setText(user) })
        // With pass null the password field is left out. The web domain is set only on the
        // password field, so a null domain or a missing field means no domain.
        if (pass != null) layout.addView(object : EditText(activity) {
            override fun onProvideAutofillStructure(structure: ViewStructure, flags: Int) {
                super.onProvideAutofillStructure(structure, flags)
                structure.setWebDomain(domain)
            }
        }.apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; setText(pass) })
        activity.setContentView(layout)
        shadowOf(Looper.getMainLooper()).idle()
        // The component gives the service the package to match against, here pkg.
        return AssistStructure(activity, true, 0).apply { activityComponent = ComponentName(pkg, "$pkg.Login") }
    }

    /**
     * result stays null until onSuccess runs; a response that never arrives makes await time out.
     */
    private fun fill(structure: AssistStructure): FillResponse {
        var result: FillResponse? = null
        val callback = FillCallback(object : IFillCallback.Default() {
            override fun onSuccess(response: FillResponse?) { result = response }
        }, 1)
        service.onFillRequest(FillRequest(1, listOf(FillContext(1, structure, AutofillId(1))), listOf(), null, 0, null, null), CancellationSignal(), callback)
        await { result != null }
        return result!!
    }

    /**
     * This takes the last field value, so it assumes the password is the last field the service
     * puts in a dataset.
     */
    private fun passwordOf(dataset: Dataset?) = dataset!!.fieldValues!!.last().textValue.toString()

    /**
     * Datasets that need authentication are dropped, so only entries offered for direct filling
     * are counted.
     */
    private fun passwords(response: FillResponse) = response.datasets!!.filter { it.authentication == null }.map(::passwordOf)

    private fun intentOf(sender: IntentSender?) = shadowOf((sender as RoboIntentSender).pendingIntent).savedIntent

    /** The vault's work runs on other threads meanwhile. */
    private fun await(done: () -> Boolean) {
        // Up to 1000 rounds of about 10 ms each, so roughly ten seconds plus looper time before
        // failing.
        repeat(1000) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        error("timed out")
    }

    private fun unlockInWindow(thenShown: String) {
        compose.onNodeWithText("Master password").performTextInput("secret")
        compose.onNodeWithText("Unlock").performClick()
        await { compose.onAllNodesWithText(thenShown).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * A separate repository unlocked anew, so checks read what the vault stored rather than repo's
     * own state.
     */
    private fun fresh() = VaultRepository(context).apply { runBlocking { unlock("secret", null).getOrThrow() } }

    @Test
    fun fillOffersTheEntriesOfTheAppOrTheSiteByRegistrableDomain() {
        // The URL's query and stray percent sign must not break parsing.
        vault(entry("Site", "https://example.com/login?q=1%"), entry("Other", "https://example.org"), entry("App", "androidapp://com.example.app"))
        // accounts.example.com shares example.com's registrable domain, so Site matches while
        // example.org does not.
        assertEquals(listOf("p-Site"), passwords(fill(structure("com.android.chrome", "accounts.example.com"))))
        assertEquals(listOf("p-App"), passwords(fill(structure("com.example.app"))))
        // A web domain from a package the service does not treat as a browser yields no entries.
        assertEquals(listOf<String>(), passwords(fill(structure("com.example.notabrowser", "example.com"))))
        assertEquals(null, fill(structure("com.example.app", pass = null)).saveInfo) // no password, nothing to save
    }

    @Test
    fun lockedFillOpensThePickerThatListsMatchesFirstAndRemembersTheLink() {
        vault(entry("Alpha"), entry("Zeta", "https://example.com"))
        repo.lock()
        // While locked, the response holds one dataset that leads to the picker through its
        // authentication sender.
        val item = fill(structure("com.android.chrome", "login.example.com")).datasets!!.single()
        val activity = Robolectric.buildActivity(AutofillPickerActivity::class.java, intentOf(item.authentication)).setup().get()
        unlockInWindow("Alpha")
        val top = { title: String -> compose.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.top }
        // Zeta's example.com matches the site, so it is listed above Alpha even though Alpha sorts
        // first by title.
        assertTrue(top("Zeta") < top("Alpha"))
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Alpha").performClick()
        await { activity.isFinishing }
        val result = shadowOf(activity).resultIntent
        assertEquals("p-Alpha", passwordOf(IntentCompat.getParcelableExtra(result, AutofillManager.EXTRA_AUTHENTICATION_RESULT, Dataset::class.java)))
        assertEquals("https://login.example.com", fresh().entries().first { it.title == "Alpha" }.url)
    }

    private fun save(pkg: String, user: String, pass: String) {
        repo.lock()
        var sender: IntentSender? = null
        // SaveCallback's constructor is not public, so it is reached through reflection.
        val callback = SaveCallback::class.java.getDeclaredConstructor(ISaveCallback::class.java).apply { isAccessible = true }
            .newInstance(object : ISaveCallback.Default() {
                override fun onSuccess(intentSender: IntentSender?) { sender = intentSender }
            })
        service.onSaveRequest(SaveRequest(arrayListOf(FillContext(1, structure(pkg, null, user, pass), AutofillId(1))), null, arrayListOf()), callback)
        val controller = Robolectric.buildActivity(AutofillSaveActivity::class.java, intentOf(sender)).setup()
        unlockInWindow("Save")
        compose.onNodeWithText("Save").performClick()
        await { controller.get().isFinishing }
        // The activity's lifecycle is finished before the next save builds another.
        controller.pause().stop().destroy()
    }

    @Test
    fun saveUpdatesTheMatchingEntryOrAddsANewOne() {
        vault(entry("App", "androidapp://com.example.app"))
        // Package and user name match App, so its password is updated.
        save("com.example.app", "u-App", "new")
        save("com.example.other", "bob", "pw2")
        val entries = fresh().entries()
        assertEquals("new", entries.single { it.title == "App" }.password)
        val added = entries.single { it.username == "bob" }
        assertEquals(listOf("com.example.other", "androidapp://com.example.other", "pw2"), listOf(added.title, added.url, added.password))
    }
}
