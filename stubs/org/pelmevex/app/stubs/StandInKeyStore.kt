// A test stand-in for the device's Android keystore (Robolectric has none): a JCA provider named
// "AndroidKeyStore" whose KeyStore and KeyGenerator("AES") keep software AES keys in memory.
package org.pelmevex.app.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class StandInKeyStore : Provider("AndroidKeyStore", "1.0", "Test stand-in for the Android keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    /** Once [invalidated] (a new enrolment) a cipher init fails as on a device. */
    class AesKey(bytes: ByteArray) : SecretKeySpec(bytes, "AES") {
        var invalidated = false
        /**
         * Unlike Android keystore secret keys, whose getEncoded gives null, this key hands out its
         * raw bytes, and it raises the invalidation here rather than from Cipher.init.
         */
        override fun getEncoded(): ByteArray = if (invalidated) throw KeyPermanentlyInvalidatedException() else super.getEncoded()
    }

    /** Only what the app calls: load, getKey, deleteEntry. */
    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Alias queries, listing and storing throw UnsupportedOperationException in this stub,
         * where the Android keystore answers them.
         */
        override fun engineContainsAlias(alias: String): Boolean = no()
        override fun engineIsKeyEntry(alias: String): Boolean = no()
        override fun engineIsCertificateEntry(alias: String): Boolean = no()
        override fun engineAliases(): Enumeration<String> = no()
        override fun engineSize(): Int = no()
        override fun engineGetCertificate(alias: String): Certificate = no()
        override fun engineGetCertificateChain(alias: String): Array<Certificate> = no()
        override fun engineGetCertificateAlias(cert: Certificate): String = no()
        override fun engineGetCreationDate(alias: String): Date = no()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = no()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = no()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = no()
        override fun engineStore(stream: OutputStream, password: CharArray?) = no()
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Only the alias is taken from the spec; its purposes, block modes and
            // user-authentication requirements are ignored, whereas the Android keystore enforces
            // them when the key is used.
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        override fun engineInit(random: SecureRandom?) = no()
        override fun engineInit(keySize: Int, random: SecureRandom?) = no()
        override fun engineGenerateKey(): SecretKey = AesKey(ByteArray(32).also { SecureRandom().nextBytes(it) }).also { keys[alias] = it }
    }

    companion object {
        val keys = mutableMapOf<String, AesKey>()

        /** Installs an empty keystore in place of any earlier one. */
        fun install() {
            keys.clear()
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(StandInKeyStore())
        }
    }
}

private fun no(): Nothing = throw UnsupportedOperationException()
