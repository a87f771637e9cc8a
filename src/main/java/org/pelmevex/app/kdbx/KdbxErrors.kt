package org.pelmevex.app.kdbx

/** The password or key file does not open the database (as opposed to a damaged file). */
class KdbxInvalidKeyException(message: String) : KdbxException(message)

/** The file is no KDBX database, or of a format version or cipher this reader does not know. */
class KdbxUnsupportedVersionException(message: String) : KdbxException(message)
