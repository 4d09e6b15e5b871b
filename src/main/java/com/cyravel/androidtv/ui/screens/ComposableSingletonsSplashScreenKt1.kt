package com.cyravel.androidtv.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Small close icon used as the cancel affordance on the splash screen.
internal val ComposableSingletonsSplashScreenKt1: @Composable () -> Unit = {
  Icon(imageVector=Icons.Default.Close, contentDescription="Cancel",
      modifier=Modifier.size(18.dp), tint=MaterialTheme.colorScheme.onSurfaceVariant)
}
