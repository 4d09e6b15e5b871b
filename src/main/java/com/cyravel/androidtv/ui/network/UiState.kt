package com.cyravel.androidtv.ui.network

/**
 * State of a backend call as the screens show it. Loading is shared by every data type.
 */
sealed class UiState<out T> {
    object Loading : UiState<Nothing>()
    data class Success<T>(val data: T) : UiState<T>()
    data class Error(val message: String) : UiState<Nothing>()
}
