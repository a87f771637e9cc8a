/*
 * Acts as a one-argument function that casts its receiver to AutofillPickerActivity and passes the
 * query string to rebuildRows when invoked.
 */
package org.pelmevex.app.autofill

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class EntryPickerRebuildReference(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, AutofillPickerActivity::class.java,
        "rebuildRows", "rebuildRows(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(query: String) {
        (this.receiver as AutofillPickerActivity).rebuildRows(query)
    }
}
