package com.alrevex.xuangame

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.alrevex.xuangame.ui.XuanGameApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets XuanGameApp's content extend behind the status and navigation bars.
        enableEdgeToEdge()
        setContent { XuanGameApp() }
    }
}
