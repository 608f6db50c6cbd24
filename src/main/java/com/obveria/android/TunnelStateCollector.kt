/*
 * Collects tunnel runtime states into the controller's shared state, and leaves that state
 * untouched while preview mode is on.
 */
package com.obveria.android

import com.obveria.android.vpn.TunnelRuntimeState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class TunnelStateCollector(
    private val controller: AppController,
) : FlowCollector<TunnelRuntimeState> {
    override suspend fun emit(value: TunnelRuntimeState) {
        controller._state.update { state ->
            if (state.previewMode) return@update state
            // A null lastErrorCode keeps the existing notice and its context, while a non-null one
            // replaces both and tags the notice CONNECTION.
            state.copy(
                tunnel = value,
                // Fallback notice from tunnel error.
                noticeCode = value.lastErrorCode ?: state.noticeCode,
                noticeContext =
                    if (value.lastErrorCode != null) NoticeContext.CONNECTION
                    else state.noticeContext,
            )
        }
    }
}
