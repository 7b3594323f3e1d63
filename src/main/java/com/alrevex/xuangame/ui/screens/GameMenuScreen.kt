/*
 * Renders the app's start menu: a centered title block, followed by one tappable card for each
 * entry in a fixed, file-private list. GameMenuScreen owns the layout and the navigation. GameCard
 * only draws one entry and passes its click back up. Tapping a card calls navigate with that
 * entry's route string, so each route must match a destination registered in the NavController's
 * graph.
 */
package com.alrevex.xuangame.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

/**
 * The list order is the top-to-bottom order on screen. The route strings are passed to navigate as
 * they are, and NavController throws if a route matches no destination.
 */
private val games = listOf(
    GameItem(
        "👁",
        "面相",
        "Physiognomy AI",
        "ML Kit Face Mesh 扫描面部特征",
        "face_mesh",
        Color(0xFFA855F7),
    ),
    GameItem(
        "🪘",
        "木鱼",
        "Cyber Muyu",
        "ML Kit Pose Detection 手势敲击",
        "muyu",
        Color(0xFF8B5CF6),
    ),
    GameItem(
        "🏋️",
        "姿态",
        "Pose Debug",
        "ML Kit Pose Detection 实时骨骼显示 + FPS",
        "pose_debug",
        Color(0xFF10B981),
    ),
)

@Composable
fun GameMenuScreen(navController: NavController) {
    // The padding comes before statusBarsPadding, so the status bar inset is added inside the 24dp
    // margin rather than replacing it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
            .statusBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(40.dp))

        Text(
            "玄游",
            fontSize = 56.sp,
            fontWeight = FontWeight.Black,
            color = Color(0xFFA78BFA),
        )
        Text(
            "XUANGAME · NATIVE",
            fontSize = 12.sp,
            letterSpacing = 3.sp,
            color = Color(0xFF6B7280),
        )
        Text(
            "Kotlin + Compose + ML Kit",
            fontSize = 12.sp,
            color = Color(0xFF4B5563),
            modifier = Modifier.padding(top = 4.dp),
        )

        Spacer(Modifier.height(48.dp))

        // Every card is followed by a 16dp spacer, including the last one, so three entries give
        // three gaps.
        games.forEach { game ->
            GameCard(game = game, onClick = { navController.navigate(game.route) })
            Spacer(Modifier.height(16.dp))
        }
    }
}

@Composable
private fun GameCard(game: GameItem, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF1A1A2E)),
    ) {
        Row(
            modifier = Modifier.padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(game.emoji, fontSize = 40.sp)
            Spacer(Modifier.width(16.dp))
            // weight(1f) gives the text column all the width left after the emoji and the arrow,
            // so long descriptions wrap instead of pushing the arrow off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    game.name,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                )
                Text(
                    game.subName,
                    fontSize = 11.sp,
                    color = Color(0xFF6B7280),
                    letterSpacing = 1.sp,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    game.desc,
                    fontSize = 13.sp,
                    color = Color(0xFF9CA3AF),
                )
            }
            // The arrow is only decoration. Taps anywhere on the card go to the card's clickable
            // modifier.
            Text("→", fontSize = 20.sp, color = Color(0xFF4B5563))
        }
    }
}
