package org.pelmevex.app.kdbx

/** The file is no KDBX database, or one of a format version this reader does not know. */
class KdbxUnsupportedVersionException(message: String) : KdbxException(message)
