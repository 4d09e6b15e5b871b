package com.cyravel.androidtv.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Shared, stateless composable lambdas used by the splash screen.
internal object ComposableSingletonsSplashScreenKt {
  /**
   * Each var holds one shared lambda, so reassigning it changes what every later reader gets.
   */
  // Small close icon used as the cancel affordance on the splash screen.
  var cancelIcon: @Composable () -> Unit = {
    Icon(imageVector=Icons.Default.Close, contentDescription="Cancel",
        modifier=Modifier.size(18.dp), tint=MaterialTheme.colorScheme.onSurfaceVariant)
  }

  /**
   * laterLabel and installLabel need a RowScope receiver, unlike cancelIcon.
   */
  // Label of the "Later" text button.
  var laterLabel: @Composable RowScope.() -> Unit = {
    Text(text="Later", style=MaterialTheme.typography.bodyMedium)
  }

  // Label of the "Install" button.
  var installLabel: @Composable RowScope.() -> Unit = {
    Text(text="Install", color=Color.White)
  }
}
