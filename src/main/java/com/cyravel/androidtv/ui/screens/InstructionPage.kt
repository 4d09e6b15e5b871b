/*
 * One instruction page: an image reference held as a string, a heading, and an optional sheet
 * name.
 */
package com.cyravel.androidtv.ui.screens

data class InstructionPage(
    val imageRes: String,
    val headingText: String,
    val sheetName: String? = null
)
