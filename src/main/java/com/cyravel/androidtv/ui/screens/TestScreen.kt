/*
 * Composable that only shows one fixed line of text and takes no parameters.
 */
package com.cyravel.androidtv.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun TestScreen() {
    Text("ViewModel injected")
}
