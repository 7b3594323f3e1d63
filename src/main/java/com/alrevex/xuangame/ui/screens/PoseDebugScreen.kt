/*
 * Shows a full-screen camera preview with a pose skeleton overlay and a small HUD that reports
 * detection rate, landmark count and inference time. PoseDebugScreen puts the content behind a
 * camera permission gate. The content builds one stream-mode ML Kit pose detector and a
 * CameraManager inside an AndroidView factory, and routes each frame the manager hands to onFrame
 * into processImage. processImage runs detection asynchronously, sends the pose to the overlay,
 * and reports stats through a callback that writes Compose state, so the badges recompose. The
 * camera manager and the detector are both released when the screen leaves composition.
 */
package com.alrevex.xuangame.ui.screens

import android.widget.FrameLayout
import androidx.camera.core.ImageProxy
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.PoseDetection
import com.google.mlkit.vision.pose.PoseDetector
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions
import com.alrevex.xuangame.camera.CameraManager
import com.alrevex.xuangame.camera.PoseOverlay
import com.alrevex.xuangame.camera.uprightSize
import com.alrevex.xuangame.ui.components.CameraPermissionGate
import com.alrevex.xuangame.ui.components.TopBar

@Composable
fun PoseDebugScreen(navController: NavController) {
    CameraPermissionGate {
        PoseDebugContent(navController)
    }
}

@Composable
private fun PoseDebugContent(navController: NavController) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // This counts successful detections completed within the last second, not frames delivered by
    // the camera, since failed frames never add a timestamp.
    var fps by remember { mutableIntStateOf(0) }
    var landmarkCount by remember { mutableIntStateOf(0) }
    var inferenceMs by remember { mutableLongStateOf(0L) }

    // FPS 计数器（复用列表避免每帧分配内存）
    val frameTimestamps = remember { ArrayList<Long>() }

    // remember keeps a single detector across recompositions, and stream mode suits consecutive
    // video frames.
    val poseDetector = remember {
        PoseDetection.getClient(
            PoseDetectorOptions.Builder()
                .setDetectorMode(PoseDetectorOptions.STREAM_MODE)
                .build(),
        )
    }
    // The factory below sets this, so onDispose can reach the manager; if the factory never ran,
    // the safe call skips shutdown.
    var activeCamera by remember { mutableStateOf<CameraManager?>(null) }

    DisposableEffect(Unit) {
        // The analyzer thread is shut down and the detector closed when the screen leaves
        // composition.
        onDispose {
            activeCamera?.shutdown()
            poseDetector.close()
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The factory runs when the view is first created, so the camera is started and bound from
        // here.
        AndroidView(
            factory = { ctx ->
                val previewView = PreviewView(ctx).apply {
                    scaleType = PreviewView.ScaleType.FILL_CENTER
                    implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                }

                val overlay = PoseOverlay(ctx)

                val cameraManager = CameraManager(
                    context = ctx,
                    lifecycleOwner = lifecycleOwner,
                    previewView = previewView,
                    onFrame = { imageProxy ->
                        processImage(imageProxy, poseDetector, overlay, frameTimestamps) { f, lc, ms ->
                            fps = f
                            landmarkCount = lc
                            inferenceMs = ms
                        }
                    },
                )
                cameraManager.start()
                activeCamera = cameraManager

                FrameLayout(ctx).apply {
                    addView(previewView)
                    // Added after the preview, so the overlay draws on top of it.
                    addView(overlay)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        // 顶部指标叠加条
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(16.dp),
        ) {
            TopBar(title = "姿态调试 Pose Debug", navController = navController)
            Spacer(Modifier.height(8.dp))
            HudBadge("FPS: $fps")
            // The ML Kit pose model reports 33 landmarks, and the count drops to 0 when no person
            // is found.
            HudBadge("Landmarks: $landmarkCount / 33")
            HudBadge("Inference: ${inferenceMs}ms")
        }
    }
}

@Composable
fun HudBadge(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .padding(vertical = 2.dp)
            .background(Color(0x99000000), RoundedCornerShape(6.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = Color(0xFF4ADE80),
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Every path must close the ImageProxy, or CameraX stops delivering new analysis frames.
 */
private fun processImage(
    imageProxy: ImageProxy,
    poseDetector: PoseDetector,
    overlay: PoseOverlay,
    frameTimestamps: MutableList<Long>,
    onStats: (Int, Int, Long) -> Unit,
) {
    val mediaImage = imageProxy.image
    // With no backing image, nothing can be detected, so the frame is released at once.
    if (mediaImage == null) {
        imageProxy.close()
        return
    }

    val inputImage = InputImage.fromMediaImage(
        mediaImage,
        imageProxy.imageInfo.rotationDegrees,
    )
    // This is read before detection starts, while the proxy is still open, so the listener gets
    // this frame's dimensions.
    val (uprightWidth, uprightHeight) = imageProxy.uprightSize()

    // The measured time runs from submission to the success callback, so it includes queueing and
    // dispatch as well as model time.
    val startMs = System.currentTimeMillis()
    poseDetector.process(inputImage)
        .addOnSuccessListener { pose ->
            val ms = System.currentTimeMillis() - startMs
            overlay.updatePose(pose, uprightWidth, uprightHeight, true)
            val now = System.currentTimeMillis()
            frameTimestamps.add(now)
            // 清理 1 秒前的记录
            while (frameTimestamps.isNotEmpty() && frameTimestamps.first() < now - 1000) {
                frameTimestamps.removeFirst()
            }
            onStats(frameTimestamps.size, pose.allPoseLandmarks.size, ms)
        }
        .addOnFailureListener {
            // 识别失败时不更新，保持上一帧状态
        }
        .addOnCompleteListener { imageProxy.close() }
}
