// A test stand-in for the device's biometric sensor: a Robolectric shadow of the framework
// BiometricPrompt (androidx.biometric calls it on API 28+) that answers when the test says so.
package org.pelmevex.app.stubs

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(BiometricPrompt::class)
class StandInSensor {
    @Implementation
    fun authenticate(
        crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) {
        pending = { ok ->
            executor.execute {
                if (!ok) callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts")
                else callback.onAuthenticationSucceeded(
                    ReflectionHelpers.callConstructor(
                        BiometricPrompt.AuthenticationResult::class.java,
                        ClassParameter.from(BiometricPrompt.CryptoObject::class.java, crypto),
                        ClassParameter.from(Int::class.java, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC),
                    ),
                )
            }
        }
    }

    companion object {
        private var pending: ((Boolean) -> Unit)? = null

        /** Answers the open prompt: a recognised finger (the prompt's cipher handed back) or a lockout. */
        fun answer(ok: Boolean) {
            val answer = checkNotNull(pending) { "no prompt open" }
            pending = null
            answer(ok)
        }
    }
}
