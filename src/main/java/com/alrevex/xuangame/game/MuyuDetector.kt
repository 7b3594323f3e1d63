/*
 * Turns a stream of ML Kit poses into knock events. Each call compares each wrist's height with
 * the value stored on the previous call, and reports a knock when the wrist has moved down by more
 * than the threshold. The stored positions and the cooldown deadline carry over between calls, so
 * frames must be fed in order, and reset clears them before a new session.
 */
package com.alrevex.xuangame.game

import com.google.mlkit.vision.pose.Pose
import com.google.mlkit.vision.pose.PoseLandmark

class MuyuDetector {

    private var lastLeftWristY = 0f
    private var lastRightWristY = 0f
    private var lastTimestamp = 0L
    private var cooldownUntil = 0L

    /**
     * 检测手腕向下敲击动作
     * 左手或右手手腕Y坐标相对上一帧增加超过阈值 = 一次敲击，之后进入冷却
     */
    fun detect(pose: Pose): Boolean {
        val now = System.currentTimeMillis()
        // For 400 ms after a knock, every call returns false without updating the stored wrist
        // positions.
        if (now < cooldownUntil) return false

        val leftWrist = pose.getPoseLandmark(PoseLandmark.LEFT_WRIST)
        val rightWrist = pose.getPoseLandmark(PoseLandmark.RIGHT_WRIST)

        if (leftWrist == null && rightWrist == null) return false

        var knocked = false

        leftWrist?.let {
            if (it.inFrameLikelihood > 0.5f) {
                val dy = it.position.y - lastLeftWristY
                // Image y grows downward, so a move from 300 to 350 gives dy 50, which is over 40
                // and counts as a knock. Requiring a stored y above zero skips the first sighting
                // after reset.
                if (dy > knockThreshold && lastLeftWristY > 0f) {
                    knocked = true
                }
                lastLeftWristY = it.position.y
            }
        }

        // When the left wrist knocks, the right wrist is not read, so its stored y stays from an
        // older frame.
        if (!knocked) {
            rightWrist?.let {
                if (it.inFrameLikelihood > 0.5f) {
                    val dy = it.position.y - lastRightWristY
                    if (dy > knockThreshold && lastRightWristY > 0f) {
                        knocked = true
                    }
                    lastRightWristY = it.position.y
                }
            }
        }

        if (knocked) {
            cooldownUntil = now + cooldownMs
        }

        lastTimestamp = now
        return knocked
    }

    fun reset() {
        lastLeftWristY = 0f
        lastRightWristY = 0f
        lastTimestamp = 0L
        cooldownUntil = 0L
    }

    companion object {
        private const val knockThreshold = 40f
        private const val cooldownMs = 400L
    }
}
