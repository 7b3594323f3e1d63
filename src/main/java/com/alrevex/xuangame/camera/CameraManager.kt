/*
 * Shows the camera feed in the given PreviewView and sends analysis frames to onFrame, with both
 * bound to the supplied lifecycle through CameraX. start gets the camera provider asynchronously
 * and binds the use cases on the main thread once it is ready. Frames are delivered on a private
 * background thread, which shutdown stops. The uprightSize extension gives a frame's width and
 * height after its rotation is applied.
 */
package com.alrevex.xuangame.camera

import android.content.Context
import android.util.Size
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executors

class CameraManager(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val previewView: PreviewView,
    private val onFrame: (ImageProxy) -> Unit
) {
    /**
     * A single thread runs onFrame, so frames are handled one at a time and never on the main
     * thread.
     */
    private val cameraExecutor = Executors.newSingleThreadExecutor()
    private var camera: Camera? = null

    fun start(lensFacing: Int = CameraSelector.LENS_FACING_FRONT) {
        val future = ProcessCameraProvider.getInstance(context)
        // The provider may not be ready yet, so binding waits for the future and then runs on the
        // main executor.
        future.addListener({
            val provider = future.get()

            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(previewView.surfaceProvider)
            }

            // KEEP_ONLY_LATEST drops frames while onFrame is busy, and CameraX delivers no further
            // frames until each ImageProxy is closed, so onFrame must close it.
            val analyzer = ImageAnalysis.Builder()
                .setTargetResolution(Size(640, 480))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                .build()
                .also { it.setAnalyzer(cameraExecutor) { proxy -> onFrame(proxy) } }

            val selector = CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build()

            // Unbinding first means a repeated start, for example with the other lens, replaces
            // the earlier use cases instead of adding to them.
            provider.unbindAll()
            camera = provider.bindToLifecycle(lifecycleOwner, selector, preview, analyzer)
        }, ContextCompat.getMainExecutor(context))
    }

    // 关闭帧分析线程
    fun shutdown() {
        // Only the analysis thread is stopped here; the camera stays bound to the lifecycle owner.
        cameraExecutor.shutdown()
    }
}

// ML Kit gives its points in the upright frame, whose width and height swap at 90 and 270 degrees.
fun ImageProxy.uprightSize(): Pair<Int, Int> =
    if (imageInfo.rotationDegrees % 180 == 0) width to height else height to width
