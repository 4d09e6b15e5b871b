/*
 * One instruction step pairing an integer icon resource with a title and subtitle.
 */
package com.cyravel.androidtv.ui.screens

data class InstructionStep(
    val iconRes: Int,
    val title: String,
    val subtitle: String
)
