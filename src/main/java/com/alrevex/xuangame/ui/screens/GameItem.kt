package com.alrevex.xuangame.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * One card of the menu. route is the nav destination that a tap on the card opens.
 */
data class GameItem(
    val emoji: String,
    val name: String,
    val subName: String,
    val desc: String,
    val route: String,
    val color: Color,
)
