package org.pelmevex.app.autofill

import android.content.Context

// SKELETON
object BrowserRegistry {
    fun attach(context: Context): Unit = TODO()
    fun isBrowser(packageName: String): Boolean = TODO()
    fun isPinnedBrowser(packageName: String): Boolean = TODO()
}
