package org.pelmevex.app.autofill

import org.pelmevex.app.kdbx.Entry

// SKELETON
object AutofillMatcher {
    fun scoreOf(entry: Entry, target: AutofillTarget): Int? = TODO()
    fun bindingUrlFor(target: AutofillTarget): String = TODO()
}
