// Stand-in for the camera, a device that Robolectric does not have: registers a front camera with
// Robolectric's camera service, so that CameraManager binds to it as on a phone, gives the games'
// PreviewViews the surfaces a display would, and lets a run draw frames into the analysis stream
// that CameraManager bound. Its shadows are listed in robolectric.properties.
package com.alrevex.xuangame

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.google.mlkit.common.internal.MlKitInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowTextureView
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger

object FakeCamera {
    private const val HAL_BLOB = 0x21

    /** The surfaces of the latest repeating request: the preview's and the analysis stream's. */
    @Volatile
    var targets: Collection<Surface> = emptyList()
    /**
     * Only ever grows, across tests too; deliverFrame compares it with a value read just before
     * its frame, so the absolute count never matters.
     */
    val imagesReleased = AtomicInteger()

    // Robolectric starts no content provider of the manifest; a device starts ML Kit's at launch,
    // once a process.
    private val mlKitStarted by lazy { Robolectric.setupContentProvider(MlKitInitProvider::class.java) }

    /**
     * Runs before each test: it clears targets left by an earlier session, then registers camera
     * "1" as a front-facing LIMITED device with a full stream table.
     */
    fun install() {
        targets = emptyList()
        // Reading the lazy value starts ML Kit's provider on the first install only; later reads
        // do nothing.
        mlKitStarted
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
        // CameraX picks its front camera by this lens-facing value, so without it no camera would
        // match the app's front selector.
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadow.set(
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
        )
        // With a front lens, this orientation makes a 640x480 frame stand upright as 480x640 when
        // the phone is held in portrait, which GamesTest's overlay numbers assume.
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
        val streams = StreamConfigurationMapBuilder.newBuilder()
        // Every format gets every size, so any resolution CameraX chooses for preview or analysis
        // is on offer.
        for (format in listOf(ImageFormat.PRIVATE, ImageFormat.YUV_420_888, HAL_BLOB)) {
            for (size in listOf(Size(320, 240), Size(640, 480), Size(1280, 720), Size(1920, 1080))) {
                streams.addOutputSize(format, size)
            }
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build())
        val context = RuntimeEnvironment.getApplication()
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager
        // Robolectric's camera service now lists this device, so CameraX finds it the same way it
        // would on a phone.
        shadowOf(cameraManager).addCamera("1", characteristics)
    }

    /** Shuts CameraX down, as the end of the app's process would, so that the next test starts anew. */
    fun shutdown() {
        // Calling get blocks until CameraX is ready; in a test that never opened a game, this
        // starts CameraX only so it can be shut down.
        val provider = ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get()
        // Runs a bind that CameraManager still has queued on the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        // Waiting on the future makes the shutdown finish before the next test's activity asks for
        // a provider.
        provider.shutdownAsync().get()
    }

    /** Waits for a condition; CameraX's threads wait on Robolectric's clock, so it moves on. */
    fun waitUntil(compose: ComposeTestRule, condition: () -> Boolean) = compose.waitUntil(5_000) {
        // Each poll moves the main looper's clock by 10 ms, which releases delayed work CameraX
        // posted. After 5 seconds of polling, waitUntil fails the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        condition()
    }

    /** Draws one frame into the analysis stream, then waits until the app has closed it. */
    fun deliverFrame(compose: ComposeTestRule) {
        // The analysis stream is the ImageReader's surface, which Robolectric fakes.
        fun analysis() = targets.firstOrNull { it.javaClass.simpleName == "FakeSurface" }
        // There is no analysis surface until CameraX has set its repeating request.
        waitUntil(compose) { analysis() != null }
        // Read before drawing, so the wait below is satisfied only by this frame's release.
        val released = imagesReleased.get()
        val surface = analysis()!!
        // Posting a canvas on the reader's surface hands one blank image to the ImageReader behind
        // it, which the app's analyzer then receives.
        surface.unlockCanvasAndPost(surface.lockCanvas(null))
        // Returns only once the app has closed that image, so at most one delivered frame is in
        // flight at a time.
        waitUntil(compose) { imagesReleased.get() > released }
    }
}

/** A SurfaceView whose holder gets a surface once its size is set, as a display would give it. */
@Implements(SurfaceView::class)
class ShadowDisplaySurfaceView : ShadowSurfaceView() {
    /**
     * Owns the single surface this view hands out; it stays null until setFixedSize, so a caller
     * that asks earlier gets null.
     */
    private val holder = object : FakeSurfaceHolder() {
        private var surface: Surface? = null

        override fun getSurface() = surface

        override fun setFixedSize(width: Int, height: Int) {
            // Each call builds a new surface, backed by a texture whose buffer has the requested
            // size.
            surface = Surface(SurfaceTexture(0).apply { setDefaultBufferSize(width, height) })
            // Iterates over a copy, so a callback that adds or removes callbacks cannot disturb
            // the loop. Created comes before changed, the order in which a display reports them.
            for (callback in callbacks.toList()) {
                callback.surfaceCreated(this)
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height)
            }
        }
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder
}

/** A TextureView whose surface texture is available as soon as a listener is set. */
@Implements(TextureView::class)
class ShadowDisplayTextureView : ShadowTextureView() {
    @RealObject
    private lateinit var view: TextureView

    @Implementation
    fun setSurfaceTextureListener(listener: TextureView.SurfaceTextureListener?) {
        // The size comes from the layout params, so they must be set before the listener; no
        // measured size is waited for.
        val params = view.layoutParams
        // The texture is reported available at once and the listener is not kept; a null listener
        // gets nothing.
        listener?.onSurfaceTextureAvailable(SurfaceTexture(0), params.width, params.height)
    }
}

/** Keeps the targets of the latest repeating request, so that a run knows where to draw. */
@Implements(CameraCaptureSessionImpl::class)
class ShadowRecordingCaptureSession : ShadowCameraCaptureSessionImpl() {
    /**
     * This session's own targets, kept so that close can tell whether the shared value is still
     * its own.
     */
    private var requested: Collection<Surface> = emptyList()

    private fun record(request: CaptureRequest) {
        requested = request.targets
        // Published for deliverFrame, which searches these surfaces for the analysis stream.
        FakeCamera.targets = requested
    }

    @Implementation
    override fun setRepeatingRequest(
        request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?,
    ): Int {
        record(request)
        return super.setRepeatingRequest(request, callback, handler)
    }

    /**
     * Both forms of repeating request are recorded, so the targets are found whichever one CameraX
     * calls.
     */
    @Implementation
    override fun setSingleRepeatingRequest(
        request: CaptureRequest, executor: Executor, callback: CameraCaptureSession.CaptureCallback,
    ): Int {
        record(request)
        return super.setSingleRepeatingRequest(request, executor, callback)
    }

    // A session of an earlier test may close late: it clears only its own targets.
    @Implementation
    override fun close() {
        // Compared by identity: if a later session has already stored its own collection, that
        // collection stays.
        if (FakeCamera.targets === requested) FakeCamera.targets = emptyList()
        super.close()
    }
}

/** Counts the images the app has closed, so that a run paces its frames. */
@Implements(ImageReader::class)
class ShadowCountingImageReader : ShadowImageReader() {
    @Implementation
    override fun nativeReleaseImage(image: Image) {
        // Every image the app closes passes through here, which is how deliverFrame learns its
        // frame was consumed.
        FakeCamera.imagesReleased.incrementAndGet()
        super.nativeReleaseImage(image)
    }
}

/** Gives each image of the analysis stream the three planes of a blank YUV_420_888 frame. */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class ShadowYuvSurfaceImage : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject
    private lateinit var image: Any

    @Implementation
    protected fun nativeCreatePlanes(numPlanes: Int, readerFormat: Int, readerUsage: Long): Any {
        // Built by reflection because SurfacePlane is a private inner class. Its constructor takes
        // the outer image, the row stride, the pixel stride and a buffer.
        val planeClass = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
        val planes = java.lang.reflect.Array.newInstance(planeClass, numPlanes)
        for (i in 0 until numPlanes) {
            // Plane 0 is full-size luma; the two chroma planes are half width and half height. A
            // 640x480 frame gets 640x480 bytes for Y and 320x240 for each chroma plane.
            val rowStride = if (i == 0) width else width / 2
            val rows = if (i == 0) height else height / 2
            // A pixel stride of 1 packs the samples tightly. Direct buffers start zero-filled, so
            // every frame is blank.
            java.lang.reflect.Array.set(
                planes, i,
                ReflectionHelpers.callConstructor(
                    planeClass,
                    ClassParameter(image.javaClass, image),
                    ClassParameter(Int::class.java, rowStride),
                    ClassParameter(Int::class.java, 1),
                    ClassParameter(ByteBuffer::class.java, ByteBuffer.allocateDirect(rowStride * rows)),
                ),
            )
        }
        return planes
    }
}
