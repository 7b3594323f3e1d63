/*
 * Drives each camera game with real frames. A test first queues the detection that the next
 * frame's detector call will return. deliverFrame then pushes one blank image through the analysis
 * stream and waits until the app closes it, before the screen is checked. Overlays are found among
 * the activity's views and drawn into a RecordingCanvas, and their recorded coordinates are
 * checked against the expected scaling and front-camera mirroring. The camera is installed and
 * granted before each test, so the gate goes straight to the games.
 */
package com.alrevex.xuangame

import android.Manifest
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alrevex.xuangame.camera.FaceMeshOverlay
import com.alrevex.xuangame.camera.PoseOverlay
import com.google.mlkit.vision.common.PointF3D
import com.google.mlkit.vision.common.Triangle
import com.google.mlkit.vision.facemesh.FaceMesh
import com.google.mlkit.vision.facemesh.FaceMeshDetection
import com.google.mlkit.vision.facemesh.FaceMeshPoint
import com.google.mlkit.vision.pose.Pose
import com.google.mlkit.vision.pose.PoseDetection
import com.google.mlkit.vision.pose.PoseLandmark
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Records what an overlay draws. */
class RecordingCanvas : Canvas() {
    /**
     * Each entry is startX, startY, stopX, stopY; only lines and circles are recorded, so any
     * other drawing an overlay does is not seen.
     */
    val lines = mutableListOf<List<Float>>()
    /**
     * Only each circle's centre is recorded; the radius is dropped.
     */
    val dots = mutableListOf<List<Float>>()

    override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
        lines += listOf(startX, startY, stopX, stopY)
    }

    override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
        dots += listOf(cx, cy)
    }
}

/**
 * Draws the view once into a fresh recorder, so each call sees only what the overlay draws now.
 */
fun View.draws() = RecordingCanvas().also { draw(it) }

@RunWith(AndroidJUnit4::class)
class GamesTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun shutdownCamera() = FakeCamera.shutdown()

    @Before
    fun grantCamera() {
        FakeCamera.install()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    /**
     * Lazy depth-first walk over every view under the window, parent before children.
     */
    private fun views(view: View = compose.activity.window.decorView): Sequence<View> =
        sequenceOf(view) + ((view as? ViewGroup)?.let { group ->
            (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) }
        } ?: emptySequence())

    /**
     * Queues a pose with only a left wrist, at likelihood 0.9, which is above the 0.5 the detector
     * ignores.
     */
    private fun leftWristAt(y: Float) =
        PoseDetection.supply(Pose(listOf(PoseLandmark(PoseLandmark.LEFT_WRIST, PointF(320f, y), 0.9f))))

    @Test
    fun faceMeshDrawsTheMirroredMeshAndCountsItsPoints() {
        compose.onNodeWithText("面相").performClick()
        val points = listOf(100f to 120f, 200f to 120f, 150f to 240f).map { (x, y) -> FaceMeshPoint(PointF3D.from(x, y, 0f)) }
        // Queued before the frame, so that frame's detection is this single mesh of three points
        // and one triangle.
        FaceMeshDetection.supply(listOf(FaceMesh(points, listOf(Triangle(points[0], points[1], points[2])))))
        FakeCamera.deliverFrame(compose)
        compose.onNodeWithText("Mesh Points: 3 / 468").assertExists()
        // The FPS text counts the one frame delivered so far.
        compose.onNodeWithText("FPS: 1").assertExists()
        compose.onNodeWithText("Inference: ", substring = true).assertExists()

        val overlay = views().filterIsInstance<FaceMeshOverlay>().single()
        val drawn = overlay.draws()
        // Held in portrait, the front camera's 640x480 frames carry 270 degrees, so the mesh is in
        // an upright image 480 wide and 640 high. Mirrored for the front camera: x = 100 of 480
        // lands at width - 100 * width / 480.
        val w = overlay.width.toFloat()
        // For a 720x960 overlay, sx and sy are both 1.5, so x 100 mirrors to 720 - 150 = 570 and y
        // 120 becomes 180.
        val sx = w / 480
        val sy = overlay.height / 640f
        assertEquals(listOf(w - 100 * sx, 120 * sy), drawn.dots[0])
        assertEquals(listOf(w - 150 * sx, 240 * sy), drawn.dots[2])
        // One triangle is drawn as its three edges.
        assertEquals(3, drawn.lines.size)

        // No mesh in the next frame clears the overlay.
        FakeCamera.deliverFrame(compose)
        compose.onNodeWithText("Mesh Points: 0 / 468").assertExists()
        compose.onNodeWithText("FPS: 2").assertExists()
        assertEquals(0, overlay.draws().dots.size)
    }

    @Test
    fun muyuCountsAStrikeOncePerCooldown() {
        compose.onNodeWithText("木鱼").performClick()
        leftWristAt(100f)
        FakeCamera.deliverFrame(compose)
        // The first visible wrist only sets the baseline, so the count stays at 0.
        compose.onNodeWithText("0").assertExists()
        // The wrist is drawn where it is in the upright 480x640 image, mirrored.
        val overlay = views().filterIsInstance<PoseOverlay>().single()
        val w = overlay.width.toFloat()
        assertEquals(listOf(w - 320 * (w / 480), 100 * (overlay.height / 640f)), overlay.draws().dots.single())

        // A fall of 50 from the baseline of 100 is over the 40 needed, so this is a strike.
        leftWristAt(150f)
        // Holding the clock keeps the merit popup from playing out and vanishing before it is
        // checked; turning auto-advance back on lets it finish.
        compose.mainClock.autoAdvance = false
        FakeCamera.deliverFrame(compose)
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("1").assertExists()
        compose.onNodeWithText("功德 +1").assertExists()
        compose.mainClock.autoAdvance = true
        compose.onNodeWithText("功德 +1").assertDoesNotExist()

        // A strike inside the 400 ms cooldown adds nothing.
        leftWristAt(200f)
        FakeCamera.deliverFrame(compose)
        compose.onNodeWithText("1").assertExists()
        // The frame inside the cooldown still counts toward FPS, though it struck nothing.
        compose.onNodeWithText("FPS: 3").assertExists()

        // The 400 ms cooldown passes only in real time, so the test must really sleep longer than
        // that.
        Thread.sleep(450)
        // The frame at 200 fell inside the cooldown and left the baseline at 150, so 250 is a fall
        // of 100 and counts.
        leftWristAt(250f)
        FakeCamera.deliverFrame(compose)
        compose.onNodeWithText("2").assertExists()
    }

    @Test
    fun poseDebugDrawsTheLikelyBonesAndCountsTheLandmarks() {
        compose.onNodeWithText("姿态").performClick()
        PoseDetection.supply(
            Pose(
                listOf(
                    PoseLandmark(PoseLandmark.LEFT_SHOULDER, PointF(200f, 100f), 0.9f),
                    PoseLandmark(PoseLandmark.RIGHT_SHOULDER, PointF(400f, 100f), 0.5f),
                    PoseLandmark(PoseLandmark.LEFT_ELBOW, PointF(180f, 200f), 0.4f),
                )
            )
        )
        FakeCamera.deliverFrame(compose)
        // All three landmarks are counted, the unlikely elbow included; likelihood filters only
        // what is drawn.
        compose.onNodeWithText("Landmarks: 3 / 33").assertExists()
        compose.onNodeWithText("FPS: 1").assertExists()
        compose.onNodeWithText("Inference: ", substring = true).assertExists()

        // The elbow is below 0.5: its dot and its bone are left out.
        val overlay = views().filterIsInstance<PoseOverlay>().single()
        val drawn = overlay.draws()
        val w = overlay.width.toFloat()
        val sx = w / 480
        val y = 100 * (overlay.height / 640f)
        // The right shoulder at exactly 0.5 is still drawn, so the one bone runs between the two
        // mirrored shoulders. The muyu detector, by contrast, ignores a likelihood of 0.5.
        assertEquals(listOf(listOf(w - 200 * sx, y, w - 400 * sx, y)), drawn.lines)
        assertEquals(2, drawn.dots.size)
    }
}
