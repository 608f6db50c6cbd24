package com.obveria.android

/**
 * Where the current control-plane notice originated.
 */
enum class NoticeContext { CONNECTION, ACCOUNT, PROMO }
