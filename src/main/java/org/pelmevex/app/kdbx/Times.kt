package org.pelmevex.app.kdbx

/** Timestamps of an entry or group, in epoch seconds (the file stores whole seconds only). */
data class Times(
    var creationTime: Long = nowSeconds(),
    var lastModificationTime: Long = creationTime,
    var lastAccessTime: Long = creationTime,
    var expiryTime: Long = creationTime,
    var expires: Boolean = false,
    var usageCount: Long = 0,
    var locationChanged: Long = creationTime,
) {
    companion object {
        fun nowSeconds(): Long = System.currentTimeMillis() / 1000
    }
}
