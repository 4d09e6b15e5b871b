package com.cyravel.androidtv.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Label of the "Install" button.
internal val ComposableSingletonsSplashScreenKt3: @Composable RowScope.() -> Unit = {
  Text(text="Install", color=Color.White)
}
