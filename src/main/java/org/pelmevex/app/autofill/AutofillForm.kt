/*
 * Walks every window's view tree of a captured screen depth-first and keeps the first text field
 * classed as password, the first classed as user name, the text each held, and the first non-blank
 * web domain any node reports. All of this runs in the constructor, so the fields are settled once
 * the object exists, and a null means no node qualified. Each field is classed by its hints first,
 * then its input type, then the words of its id and hint.
 */
package org.pelmevex.app.autofill

import android.app.assist.AssistStructure
import android.text.InputType
import android.view.View
import android.view.autofill.AutofillId

/** The first user-name and password fields of a captured screen, their typed values and the web domain reported. */
internal class AutofillForm(structure: AssistStructure) {
    val packageName: String = structure.activityComponent.packageName
    var webDomain: String? = null
    var usernameId: AutofillId? = null
    var passwordId: AutofillId? = null
    var username: String? = null
    var password: String? = null

    init {
        for (i in 0 until structure.windowNodeCount) visit(structure.getWindowNodeAt(i).rootViewNode)
    }

    private fun visit(node: AssistStructure.ViewNode) {
        // Only the first non-blank domain in traversal order is kept, and later nodes never
        // overwrite it.
        if (webDomain == null) webDomain = node.webDomain?.takeIf { it.isNotBlank() }
        val id = node.autofillId
        if (id != null && node.autofillType == View.AUTOFILL_TYPE_TEXT) {
            // Null when the node holds no text value, so a found field can still have a null
            // username or password.
            val value = node.autofillValue?.takeIf { it.isText }?.textValue?.toString()
            when (kindOf(node)) {
                // First match wins. On a form with a password field and a confirm field, the first
                // one in tree order is kept.
                Kind.Password -> if (passwordId == null) { passwordId = id; password = value }
                Kind.Username -> if (usernameId == null) { usernameId = id; username = value }
                null -> Unit
            }
        }
        // Children are visited after the node itself, so a field in a parent precedes its
        // descendants.
        for (i in 0 until node.childCount) visit(node.getChildAt(i))
    }

    private enum class Kind { Username, Password }

    /** Autofill hints decide first, then the input type, then the words of the view id and hint. */
    private fun kindOf(node: AssistStructure.ViewNode): Kind? {
        // The hints are joined and lowercased before the substring tests. Hints ["username",
        // "password"] become "username password", which yields Password because that test runs
        // first.
        val hints = node.autofillHints.orEmpty().joinToString(" ").lowercase()
        if ("password" in hints) return Kind.Password
        if ("username" in hints || "email" in hints) return Kind.Username
        val type = node.inputType
        val variation = type and InputType.TYPE_MASK_VARIATION
        when (type and InputType.TYPE_MASK_CLASS) {
            InputType.TYPE_CLASS_TEXT -> when (variation) {
                InputType.TYPE_TEXT_VARIATION_PASSWORD, InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD -> return Kind.Password
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS -> return Kind.Username
            }
            InputType.TYPE_CLASS_NUMBER -> if (variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD) return Kind.Password
        }
        // The words are lowercased and "pass" is tested first, so an id entry "login_pass" yields
        // Password even though it also contains "login".
        val words = "${node.idEntry.orEmpty()} ${node.hint.orEmpty()}".lowercase()
        return when {
            "pass" in words -> Kind.Password
            listOf("user", "login", "mail", "account").any { it in words } -> Kind.Username
            else -> null
        }
    }
}
