package com.cyravel.androidtv.ui.theme

import androidx.compose.ui.graphics.Color

// Kept apart from Color.kt: on the JVM its getter has the same name as headingText's.
val HeadingText = Color(0xFF070272)
