/*
 * Marks which sheet is showing: none, routing or account.
 */
package com.obveria.android.ui

internal enum class ActiveSheet { NONE, ROUTING, ACCOUNT }
