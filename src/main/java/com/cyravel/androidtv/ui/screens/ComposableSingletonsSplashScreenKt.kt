package com.cyravel.androidtv.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared, stateless composable lambdas used by the splash screen.
internal object ComposableSingletonsSplashScreenKt {
  /**
   * Each var holds one shared lambda, so reassigning it changes what every later reader gets.
   */
  var `lambda-1`: @Composable () -> Unit = ComposableSingletonsSplashScreenKt1

  /**
   * lambda-2 and lambda-3 need a RowScope receiver, unlike lambda-1.
   */
  var `lambda-2`: @Composable RowScope.() -> Unit = ComposableSingletonsSplashScreenKt2

  var `lambda-3`: @Composable RowScope.() -> Unit = ComposableSingletonsSplashScreenKt3
}
