/*
 * Keeps the receiver untyped and casts it to AutofillPickerActivity only on invoke, so a receiver
 * of another type fails then, not at construction.
 */
package org.pelmevex.app.autofill

/** `cancel` callback for the Autofill Picker content. */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ContentCancelReference(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, AutofillPickerActivity::class.java,
        "cancel", "cancel()V", 0), () -> Unit {
    override fun invoke() {
        (this.receiver as AutofillPickerActivity).cancel()
    }
}
