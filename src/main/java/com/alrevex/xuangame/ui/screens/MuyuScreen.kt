/*
 * Counts "knock" gestures seen by the camera. A small live preview sends each frame to an ML Kit
 * pose detector in stream mode, and each detected pose goes to MuyuDetector. When that returns
 * true, the merit count rises by one and a short-lived knock flag is set. The flag drives a spring
 * scale on the drum glyph and a "+1" label, and a LaunchedEffect clears it after 200 ms.
 * MuyuContent is composed only as the content of CameraPermissionGate. When it leaves composition,
 * the camera manager is shut down and the detector closed.
 */
package com.alrevex.xuangame.ui.screens

import android.widget.FrameLayout
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.PoseDetection
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions
import com.alrevex.xuangame.camera.CameraManager
import com.alrevex.xuangame.camera.PoseOverlay
import com.alrevex.xuangame.camera.uprightSize
import com.alrevex.xuangame.game.MuyuDetector
import com.alrevex.xuangame.ui.components.CameraPermissionGate
import com.alrevex.xuangame.ui.components.TopBar
import kotlinx.coroutines.delay

@Composable
fun MuyuScreen(navController: NavController) {
    CameraPermissionGate {
        MuyuContent(navController = navController)
    }
}

@Composable
private fun MuyuContent(navController: NavController) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // These states are written from the Tasks success listener, which runs on the main thread when
    // no executor is given. The plain frameTimestamps list is only touched there too.
    var merit by remember { mutableIntStateOf(0) }
    var knockDetected by remember { mutableStateOf(false) }
    var fps by remember { mutableIntStateOf(0) }
    val frameTimestamps = remember { mutableListOf<Long>() }
    val muyuDetector = remember { MuyuDetector() }

    // remember keeps a single detector client for the life of the composition, and onDispose
    // closes it.
    val poseDetector = remember {
        PoseDetection.getClient(
            PoseDetectorOptions.Builder()
                .setDetectorMode(PoseDetectorOptions.STREAM_MODE)
                .build()
        )
    }

    // The low damping ratio (0.3) makes the drum overshoot and bounce as it grows to 1.3 and
    // shrinks back to 1.0.
    val scale by animateFloatAsState(
        targetValue = if (knockDetected) 1.3f else 1.0f,
        animationSpec = spring(dampingRatio = 0.3f, stiffness = 800f),
        label = "knock"
    )

    // The effect is keyed on the flag, so it restarts only when the value changes. A second knock
    // while the flag is still true adds merit but does not extend the 200 ms window.
    LaunchedEffect(knockDetected) {
        if (knockDetected) {
            delay(200)
            knockDetected = false
        }
    }

    // The camera of this screen, whose analyzer thread is shut down with the detector.
    var activeCamera by remember { mutableStateOf<CameraManager?>(null) }

    // The Unit key means disposal happens only when the screen leaves composition. activeCamera is
    // read at that moment and is still null if the factory never ran.
    DisposableEffect(Unit) {
        onDispose {
            activeCamera?.shutdown()
            poseDetector.close()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0D0D1A)),
        contentAlignment = Alignment.TopStart
    ) {
        // The factory runs once when the view is created. It builds the preview, the overlay and
        // the camera manager, then starts the camera before returning the view.
        AndroidView(
            factory = { ctx ->
                val previewView = PreviewView(ctx).apply {
                    scaleType = PreviewView.ScaleType.FILL_CENTER
                }
                val overlay = PoseOverlay(ctx)

                val cameraManager = CameraManager(ctx, lifecycleOwner, previewView) { proxy ->
                    val mediaImage = proxy.image
                    // Every ImageProxy is closed on both branches so the camera can deliver
                    // further frames.
                    if (mediaImage != null) {
                        // The upright dimensions are taken now, while the proxy is open, for use
                        // in the asynchronous callback.
                        val (uprightWidth, uprightHeight) = proxy.uprightSize()
                        val inputImage = InputImage.fromMediaImage(
                            mediaImage, proxy.imageInfo.rotationDegrees
                        )
                        // The proxy is closed in the complete listener, which fires after success
                        // or failure. This keeps the image buffer alive until detection has
                        // finished with it.
                        poseDetector.process(inputImage)
                            .addOnSuccessListener { pose ->
                                overlay.updatePose(pose, uprightWidth, uprightHeight, frontCamera = true)
                                // Each true result from detect adds exactly one merit.
                                if (muyuDetector.detect(pose)) {
                                    merit++
                                    knockDetected = true
                                }
                                // Timestamps are taken when detections succeed, not when camera
                                // frames arrive. For example, at now = 5000 every entry below 4000
                                // is dropped, and if 12 remain, fps becomes 12.
                                val now = System.currentTimeMillis()
                                frameTimestamps.add(now)
                                // Keep only the frames of the last second to count FPS
                                while (frameTimestamps.isNotEmpty() && frameTimestamps.first() < now - 1000) {
                                    frameTimestamps.removeFirst()
                                }
                                fps = frameTimestamps.size
                            }
                            .addOnCompleteListener { proxy.close() }
                    } else {
                        proxy.close()
                    }
                }
                cameraManager.start()
                activeCamera = cameraManager

                FrameLayout(ctx).apply {
                    // The overlay is added after the preview, so it draws on top of it.
                    addView(previewView)
                    addView(overlay)
                }
            },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 100.dp, end = 16.dp)
                .size(width = 160.dp, height = 213.dp)
        )

        // The column fills the whole box and is drawn after the camera view, so it overlaps the
        // 160×213 dp preview in the top-right corner.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            TopBar(title = "赛博木鱼 Cyber Muyu", navController = navController)
            // Together with the 0.5 weight below, this splits the free height 3:5, which places
            // the count and drum above the vertical centre.
            Spacer(Modifier.weight(0.3f))

            Text("功德", color = Color(0xFF6B7280), fontSize = 16.sp, letterSpacing = 4.sp)
            Text(
                "$merit",
                color = Color(0xFFA78BFA),
                fontSize = 72.sp,
                fontWeight = FontWeight.Black
            )

            Spacer(Modifier.height(40.dp))

            Text("🪘", fontSize = 120.sp, modifier = Modifier.scale(scale))

            // The label appears only while the knock flag is true, which is about 200 ms per
            // knock.
            if (knockDetected) {
                Text(
                    text = "功德 +1",
                    color = Color(0xFFFBBF24),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(Modifier.weight(0.5f))

            Text(
                text = "举起手向下做敲击动作",
                color = Color(0xFF4B5563),
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(8.dp))
            // Shows the rolling one-second count of successful detections.
            Text(
                text = "FPS: $fps",
                color = Color(0xFF374151),
                fontSize = 12.sp,
                modifier = Modifier
                    .background(Color(0x33FFFFFF), RoundedCornerShape(4.dp))
                    .padding(horizontal = 8.dp, vertical = 2.dp)
            )
        }
    }
}
