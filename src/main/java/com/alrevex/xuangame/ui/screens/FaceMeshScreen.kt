/*
 * Shows a live front-of-screen camera preview with a face mesh drawn over it and a small HUD of
 * detection stats, once camera permission is granted. Frames from the CameraManager analyzer go to
 * an ML Kit face mesh detector, and each success result updates the overlay and three Compose
 * state values that the HUD badges read. The detector and camera are created once per composition
 * and released together when the screen leaves composition.
 */
package com.alrevex.xuangame.ui.screens

import android.widget.FrameLayout
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.facemesh.FaceMeshDetection
import com.google.mlkit.vision.facemesh.FaceMeshDetectorOptions
import com.alrevex.xuangame.camera.CameraManager
import com.alrevex.xuangame.camera.FaceMeshOverlay
import com.alrevex.xuangame.camera.uprightSize
import com.alrevex.xuangame.ui.components.CameraPermissionGate
import com.alrevex.xuangame.ui.components.TopBar

@Composable
fun FaceMeshScreen(navController: NavController) {
    CameraPermissionGate {
        FaceMeshContent(navController = navController)
    }
}

@OptIn(ExperimentalGetImage::class)
@Composable
private fun FaceMeshContent(navController: NavController) {
    val lifecycleOwner = LocalLifecycleOwner.current

    var fps by remember { mutableIntStateOf(0) }
    var meshPoints by remember { mutableIntStateOf(0) }
    var inferenceMs by remember { mutableLongStateOf(0L) }
    // A plain list rather than Compose state, because only the success listener reads it; fps is
    // derived from its size.
    val frameTimestamps = remember { mutableListOf<Long>() }

    // Remembered so one detector client survives recomposition; it is closed only in onDispose.
    val meshDetector = remember {
        val options = FaceMeshDetectorOptions.Builder()
            .setUseCase(FaceMeshDetectorOptions.FACE_MESH)
            .build()
        FaceMeshDetection.getClient(options)
    }

    // The camera of this screen, whose analyzer thread is shut down with the detector.
    var activeCamera by remember { mutableStateOf<CameraManager?>(null) }

    // Keyed on Unit, so the effect is set up once and its cleanup runs only when this content
    // leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            activeCamera?.shutdown()
            meshDetector.close()
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { ctx ->
                val previewView = PreviewView(ctx).apply {
                    scaleType = PreviewView.ScaleType.FILL_CENTER
                }
                val overlay = FaceMeshOverlay(ctx)
                val cameraManager = CameraManager(ctx, lifecycleOwner, previewView) { imageProxy ->
                    val mediaImage = imageProxy.image ?: run {
                        // A proxy without a media image is closed at once, since CameraX delivers
                        // no further frames to the analyzer until the current one is closed.
                        imageProxy.close()
                        return@CameraManager
                    }
                    val rotation = imageProxy.imageInfo.rotationDegrees
                    val (uprightWidth, uprightHeight) = imageProxy.uprightSize()
                    val inputImage = InputImage.fromMediaImage(mediaImage, rotation)
                    // Inference time is wall-clock milliseconds from submitting the frame until
                    // the success callback runs.
                    val inferStart = System.currentTimeMillis()

                    meshDetector.process(inputImage)
                        .addOnSuccessListener { meshes ->
                            inferenceMs = System.currentTimeMillis() - inferStart

                            // Only the first detected mesh is drawn; with no faces, null is passed
                            // so the overlay gets an empty result.
                            if (meshes.isNotEmpty()) {
                                val first = meshes[0]
                                overlay.updateMesh(first, uprightWidth, uprightHeight, true)
                                meshPoints = first.allPoints.size
                            } else {
                                overlay.updateMesh(null, uprightWidth, uprightHeight, true)
                                meshPoints = 0
                            }

                            val now = System.currentTimeMillis()
                            frameTimestamps.add(now)
                            // Keep only last second of timestamps
                            while (frameTimestamps.isNotEmpty() && frameTimestamps.first() < now - 1000) {
                                frameTimestamps.removeFirst()
                            }
                            fps = frameTimestamps.size
                        }
                        .addOnCompleteListener { imageProxy.close() }
                }
                cameraManager.start()
                activeCamera = cameraManager
                FrameLayout(ctx).apply {
                    addView(previewView)
                    addView(overlay)
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        Column(modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(16.dp)) {
            TopBar(title = "面相 Face Mesh", navController = navController)
            Spacer(Modifier.height(8.dp))
            HudBadge(text = "FPS: $fps")
            HudBadge(text = "Mesh Points: $meshPoints / 468")
            HudBadge(text = "Inference: ${inferenceMs}ms")
        }
    }
}
