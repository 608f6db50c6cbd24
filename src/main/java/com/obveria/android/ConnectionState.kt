package com.obveria.android

/** Primary home screen status. */
enum class ConnectionState { SIGNED_OUT, OFF, CONNECTING, RECONNECTING, STOPPING, ON, OFFLINE, NO_ACCESS, CHECKING, PAUSED }
