/*
 * Checks the muyu strike rule and the pose overlay's mapping without any camera. MuyuDetector is
 * fed poses from pose(), which puts a left wrist at x 100 and a right wrist at x 300, each with a
 * chosen y and likelihood. A strike needs a fall of over 40 from the baseline y; the cooldown
 * after it is waited out with real sleeps. The overlay test lays out a 720x960 view and reads the
 * dots it draws.
 */
package com.alrevex.xuangame

import android.graphics.PointF
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alrevex.xuangame.camera.PoseOverlay
import com.alrevex.xuangame.game.MuyuDetector
import com.google.mlkit.vision.pose.Pose
import com.google.mlkit.vision.pose.PoseLandmark
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

private fun pose(left: Float? = null, right: Float? = null, likelihood: Float = 0.9f) = Pose(
    listOfNotNull(
        left?.let { PoseLandmark(PoseLandmark.LEFT_WRIST, PointF(100f, it), likelihood) },
        right?.let { PoseLandmark(PoseLandmark.RIGHT_WRIST, PointF(300f, it), likelihood) },
    )
)

/**
 * A little past the 400 ms cooldown, to allow for timing slack.
 */
private const val AFTER_COOLDOWN = 420L

class MuyuDetectorTest {
    private val detector = MuyuDetector()

    @Test
    fun theFirstVisibleFrameIsTheBaselineAndOnlyAFallOverFortyCounts() {
        assertFalse(detector.detect(pose(left = 300f)))
        assertFalse(detector.detect(pose(left = 340f)))
        // 340 is a fall of exactly 40 and does not count; 381 is over 40 below either earlier y.
        assertTrue(detector.detect(pose(left = 381f)))
    }

    @Test
    fun aWristAtHalfLikelihoodOrLessIsIgnored() {
        assertFalse(detector.detect(pose(left = 100f)))
        assertFalse(detector.detect(pose(left = 200f, likelihood = 0.5f)))
        // The ignored frame left the baseline at 100.
        assertTrue(detector.detect(pose(left = 150f)))
    }

    @Test
    fun theCooldownIgnoresFramesAndKeepsTheLastBaseline() {
        detector.detect(pose(left = 100f))
        assertTrue(detector.detect(pose(left = 200f)))
        assertFalse(detector.detect(pose(left = 300f)))
        Thread.sleep(AFTER_COOLDOWN)
        assertTrue(detector.detect(pose(left = 260f)))
    }

    @Test
    fun aLeftKnockLeavesTheRightWristUnread() {
        detector.detect(pose(left = 100f, right = 100f))
        // A strike on the left returns at once, so the right wrist's 200 is never read; after the
        // cooldown, 230 is 130 below its 100.
        assertTrue(detector.detect(pose(left = 200f, right = 200f)))
        Thread.sleep(AFTER_COOLDOWN)
        // The right wrist is still compared with 100.
        assertTrue(detector.detect(pose(left = 200f, right = 230f)))
    }

    @Test
    fun resetStartsANewBaseline() {
        detector.detect(pose(left = 100f))
        detector.reset()
        assertFalse(detector.detect(pose(left = 200f)))
    }
}

@RunWith(AndroidJUnit4::class)
class PoseOverlayTest {
    @Test
    fun scalesMirrorsOnlyForTheFrontCameraAndDrawsNothingWithoutAPose() {
        val overlay = PoseOverlay(RuntimeEnvironment.getApplication()).apply { layout(0, 0, 720, 960) }
        overlay.updatePose(pose(left = 240f), 640, 480, frontCamera = true)
        // x 100 scales by 720/640 = 1.125 to 112.5 and is mirrored to 720 - 112.5 = 607.5; y 240
        // scales by 960/480 = 2 to 480.
        assertEquals(listOf(listOf(607.5f, 480f)), overlay.draws().dots)
        overlay.updatePose(pose(left = 240f), 640, 480, frontCamera = false)
        assertEquals(listOf(listOf(112.5f, 480f)), overlay.draws().dots)
        // A null pose clears whatever the previous update drew.
        overlay.updatePose(null, 640, 480, frontCamera = true)
        assertEquals(0, overlay.draws().dots.size)
    }
}
