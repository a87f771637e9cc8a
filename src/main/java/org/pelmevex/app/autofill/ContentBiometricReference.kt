/*
 * Wraps a receiver as a no-argument function that casts it to AutofillPickerActivity and calls
 * unlockWithBiometric each time it is invoked.
 */
package org.pelmevex.app.autofill

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ContentBiometricReference(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, AutofillPickerActivity::class.java,
        "unlockWithBiometric", "unlockWithBiometric()V", 0), () -> Unit {
    override fun invoke() {
        (this.receiver as AutofillPickerActivity).unlockWithBiometric()
    }
}
