/*
 * Builds the app's root UI: a dark Material 3 theme wrapping a navigation host. The host starts on
 * the "menu" route and maps four string routes to screens. Every screen receives the same
 * NavController, so it can move to the other routes.
 */
package com.alrevex.xuangame.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.alrevex.xuangame.ui.screens.FaceMeshScreen
import com.alrevex.xuangame.ui.screens.GameMenuScreen
import com.alrevex.xuangame.ui.screens.MuyuScreen
import com.alrevex.xuangame.ui.screens.PoseDebugScreen

/**
 * These theme colors apply to every screen, and the background color is also painted directly by
 * the host modifier below.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFA78BFA),
    onPrimary = Color.White,
    secondary = Color(0xFFF87171),
    background = Color(0xFF0D0D1A),
    onBackground = Color(0xFFE8E0F0),
    surface = Color(0xFF1A1A2E),
    onSurface = Color(0xFFE8E0F0)
)

@Composable
fun XuanGameApp() {
    MaterialTheme(colorScheme = DarkColors) {
        // The remembered controller survives recomposition, so the back stack is kept.
        val navController = rememberNavController()
        val modifier = Modifier
            .fillMaxSize()
            .background(DarkColors.background)

        // Any screen that navigates must use exactly these route strings.
        NavHost(
            navController = navController,
            startDestination = "menu",
            modifier = modifier
        ) {
            composable("menu") {
                GameMenuScreen(navController)
            }
            composable("face_mesh") {
                FaceMeshScreen(navController)
            }
            composable("muyu") {
                MuyuScreen(navController)
            }
            composable("pose_debug") {
                PoseDebugScreen(navController)
            }
        }
    }
}
