package com.cyravel.androidtv.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the "Later" text button.
internal val ComposableSingletonsSplashScreenKt2: @Composable RowScope.() -> Unit = {
  Text(text="Later", style=MaterialTheme.typography.bodyMedium)
}
