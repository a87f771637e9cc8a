/*
 * Theme choice, parsed from its stored name, falling back to System.
 */
package org.pelmevex.app.data

enum class ThemeMode {
    System, Dark, Light;
    companion object {
        fun fromKey(key: String?): ThemeMode = entries.find { it.name == key } ?: System
    }
}
