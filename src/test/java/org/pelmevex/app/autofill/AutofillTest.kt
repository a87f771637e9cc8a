package org.pelmevex.app.autofill

import android.app.Activity
import android.app.Application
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
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pelmevex.app.data.VaultRepository
import org.pelmevex.app.kdbx.Entry
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboIntentSender

@RunWith(RobolectricTestRunner::class)
class AutofillTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val repo get() = AutofillVault.repository(context)

    private fun vault(vararg entries: Entry) = runBlocking {
        repo.create("Home", "secret").getOrThrow()
        entries.forEach { repo.addEntry(it).getOrThrow() }
    }

    private fun entry(title: String, vararg urls: Pair<String, String>) = Entry().apply {
        set("Title", title, false); set("UserName", "u-$title", false); set("Password", "p-$title", true)
        urls.forEach { (key, url) -> set(key, url, false) }
    }

    /** A login screen of [pkg]: a user-name field (by hint) and a password field (by input type). */
    private fun structure(pkg: String, domain: String? = null, user: String = "", pass: String = "", fields: Boolean = true): AssistStructure {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val layout = LinearLayout(activity)
        if (fields) {
            layout.addView(EditText(activity).apply { setAutofillHints(View.AUTOFILL_HINT_USERNAME); setText(user) })
            layout.addView(object : EditText(activity) {
                override fun onProvideAutofillStructure(structure: ViewStructure, flags: Int) {
                    super.onProvideAutofillStructure(structure, flags)
                    structure.setWebDomain(domain)
                }
            }.apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; setText(pass) })
        }
        activity.setContentView(layout)
        shadowOf(Looper.getMainLooper()).idle()
        return AssistStructure(activity, true, 0).apply { activityComponent = ComponentName(pkg, "$pkg.Login") }
    }

    private fun fill(structure: AssistStructure): FillResponse? {
        var result: Any? = Unit
        val callback = FillCallback(object : IFillCallback.Default() {
            override fun onSuccess(response: FillResponse?) { result = response }
        }, 1)
        Robolectric.setupService(HisnAutofillService::class.java)
            .onFillRequest(FillRequest(1, listOf(FillContext(1, structure, AutofillId(1))), listOf(), null, 0, null, null), CancellationSignal(), callback)
        await { result != Unit }
        return result as FillResponse?
    }

    private fun passwords(response: FillResponse?) =
        response!!.datasets!!.filter { it.authentication == null }.map { it.fieldValues!!.last().textValue.toString() }

    @Test
    fun fillOffersTheMatchingEntriesBestFirst() {
        vault(
            entry("Apex", "URL" to "https://example.com/login"),
            entry("Exact", "URL" to "https://shop.example.com", "KP2A_URL_1" to "https://www.accounts.example.com"),
            entry("Other", "URL" to "https://example.org"),
            entry("App", "URL" to "androidapp://com.example.app"),
        )
        val web = fill(structure("com.android.chrome", "accounts.example.com"))
        // Same host (www. aside) before same registrable domain, though Apex sorts first by title.
        assertEquals(listOf("p-Exact", "p-Apex"), passwords(web))
        assertEquals(3, web!!.datasets!!.size)
        assertEquals(listOf("p-App"), passwords(fill(structure("com.example.app"))))
        // A domain reported by an app that isn't a known browser is not trusted.
        assertEquals(listOf<String>(), passwords(fill(structure("com.example.evil", "example.com"))))
    }

    @Test
    fun lockedVaultOffersTheUnlockItem() {
        vault(entry("App", "URL" to "androidapp://com.example.app"))
        repo.lock()
        val item = fill(structure("com.example.app"))!!.datasets!!.single()
        val intent = shadowOf((item.authentication as RoboIntentSender).pendingIntent).savedIntent
        assertEquals(AutofillPickerActivity::class.java.name, intent.component!!.className)
        assertNull(fill(structure("com.example.app", fields = false)))
    }

    private fun unlockInWindow() {
        compose.onNodeWithText("Master password").performTextInput("secret")
        compose.onNodeWithText("Unlock").performClick()
    }

    /** Runs the main looper until [done]; the vault's work runs on other threads meanwhile. */
    private fun await(done: () -> Boolean) {
        repeat(1000) { if (done()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        error("timed out")
    }

    private fun waitForText(text: String) = await { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun fresh() = VaultRepository(context).apply { runBlocking { unlock("secret", null).getOrThrow() } }

    @Test
    fun pickerListsMatchesFirstAndRemembersTheLink() {
        vault(entry("Alpha"), entry("Zeta", "URL" to "https://example.com"))
        repo.lock()
        val target = AutofillTarget.Web("com.android.chrome", "example.com", "login.example.com")
        val intent = AutofillPickerActivity.intentFor(context, target, listOf(AutofillId(1)), listOf(AutofillId(2)))
        val activity = Robolectric.buildActivity(AutofillPickerActivity::class.java, intent).setup().get()
        unlockInWindow()
        waitForText("Alpha")
        val top = { title: String -> compose.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Zeta") < top("Alpha"))
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Alpha").performClick()
        await { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val dataset = IntentCompat.getParcelableExtra(shadowOf(activity).resultIntent, AutofillManager.EXTRA_AUTHENTICATION_RESULT, Dataset::class.java)
        assertEquals("p-Alpha", dataset!!.fieldValues!!.last().textValue.toString())
        assertEquals("https://login.example.com", fresh().entries().first { it.title == "Alpha" }.url)
    }

    /** Drives a save request through the service and the save window it opens. */
    private fun save(structure: AssistStructure) {
        repo.lock()
        var sender: IntentSender? = null
        val callback = SaveCallback::class.java.getDeclaredConstructor(ISaveCallback::class.java).apply { isAccessible = true }
            .newInstance(object : ISaveCallback.Default() {
                override fun onSuccess(intentSender: IntentSender?) { sender = intentSender }
            })
        Robolectric.setupService(HisnAutofillService::class.java)
            .onSaveRequest(SaveRequest(arrayListOf(FillContext(1, structure, AutofillId(1))), null, arrayListOf()), callback)
        val intent = shadowOf((sender as RoboIntentSender).pendingIntent).savedIntent
        val controller: ActivityController<AutofillSaveActivity> = Robolectric.buildActivity(AutofillSaveActivity::class.java, intent).setup()
        unlockInWindow()
        waitForText("Save")
        compose.onNodeWithText("Save").performClick()
        await { controller.get().isFinishing }
        controller.pause().stop().destroy()
    }

    @Test
    fun saveUpdatesTheMatchingEntryOrAddsANewOne() {
        vault(entry("App", "URL" to "androidapp://com.example.app"))
        save(structure("com.example.app", user = "u-App", pass = "new"))
        save(structure("com.example.other", user = "bob", pass = "pw2"))
        val entries = fresh().entries()
        assertEquals("new", entries.single { it.title == "App" }.password)
        val added = entries.single { it.username == "bob" }
        assertEquals(listOf("com.example.other", "androidapp://com.example.other", "pw2"), listOf(added.title, added.url, added.password))
    }
}
