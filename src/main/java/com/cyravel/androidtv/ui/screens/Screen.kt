/*
 * Sealed set of three screens; each object carries its own fixed route string.
 */
package com.cyravel.androidtv.ui.screens

sealed class Screen(val route: String) {
    object Splash : Screen("splash")

    object Login : Screen("login")

     object Main : Screen("main")
}
