/*
 * Acts as a no-argument function that casts its receiver to AutofillPickerActivity and calls
 * cancel whenever invoked.
 */
package org.pelmevex.app.autofill

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ContentCancelDialogReference(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, AutofillPickerActivity::class.java,
        "cancel", "cancel()V", 0), () -> Unit {
    override fun invoke() {
        (this.receiver as AutofillPickerActivity).cancel()
    }
}
