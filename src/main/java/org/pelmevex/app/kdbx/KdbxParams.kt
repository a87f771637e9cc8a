package org.pelmevex.app.kdbx

class KdbxParams(val versionMajor: Int = 4, val versionMinor: Int = 0)
