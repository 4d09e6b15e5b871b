/*
 * Colour constants for the Compose theme; headings and the toolbar share one value.
 */
package com.cyravel.androidtv.ui.theme

import androidx.compose.ui.graphics.Color

val headingText = Color(0xFF070272)
val textColor = Color(0xFF333333)
val toolBarColor = Color(0xFF070272)
val toolBarText = Color.White
