/*
 * Acts as a one-argument function that passes its password string to the receiver's unlock, after
 * casting the receiver to AutofillPickerActivity.
 */
package org.pelmevex.app.autofill

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ContentUnlockReference(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, AutofillPickerActivity::class.java,
        "unlock", "unlock(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(password: String) {
        (this.receiver as AutofillPickerActivity).unlock(password)
    }
}
