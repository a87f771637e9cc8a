package org.pelmevex.app.kdbx

object Kdbx {
    fun compositeKey(password: String?, keyFile: ByteArray?): ByteArray = TODO()
    fun read(data: ByteArray, compositeKey: ByteArray): KdbxDatabase = TODO()
    fun write(db: KdbxDatabase, compositeKey: ByteArray): ByteArray = TODO()
}

class KdbxInvalidKeyException(message: String) : KdbxException(message)
class KdbxUnsupportedVersionException(message: String) : KdbxException(message)
