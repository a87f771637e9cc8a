/*
 * Enum of the three autofill states: Unsupported, Active and Inactive.
 */
package org.pelmevex.app.ui.screens

enum class AutofillStatus { Unsupported, Active, Inactive }
