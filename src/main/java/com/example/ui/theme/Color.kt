/*
 * Holds the accent color given to NoInternetScreen's checking spinner.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val ProstutiGreen = Color(0xFF2E7D32)
