package com.welbemex.ui.updates

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared button labels; RowScope receivers let them fill a Button's row.
 */
internal object ComposableSingletonsUpdateContent {
    val checkLambda: @Composable RowScope.() -> Unit = {
        Text("Check")
    }
    val exitLambda: @Composable RowScope.() -> Unit = {
        Text("Exit")
    }
}
