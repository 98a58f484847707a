package com.welbemex.ui.login

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class LoginScreenPauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Only casts the scope on pause or dispose; a scope that is not a LifecycleOwner throws.
        scope as LifecycleOwner
    }
}
