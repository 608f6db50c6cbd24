/*
 * Failure carrying a short code, such as invalid_domain.
 */
package com.obveria.android.core

class DomainRuleException(val code: String) : Exception(code)
