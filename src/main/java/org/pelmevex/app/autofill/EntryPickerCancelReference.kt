package org.pelmevex.app.autofill

/** `cancel` callback for the Autofill Picker entry list. */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class EntryPickerCancelReference(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, AutofillPickerActivity::class.java,
        "cancel", "cancel()V", 0), () -> Unit {
    /**
     * The receiver cast throws ClassCastException if it is not an AutofillPickerActivity.
     */
    override fun invoke() {
        (this.receiver as AutofillPickerActivity).cancel()
    }
}
