/*
 * Draws a body skeleton over a camera preview. updatePose stores the latest pose together with the
 * image size and lens facing, then asks for a redraw. onDraw maps landmark positions into view
 * coordinates and mirrors x for the front camera. Bones come from a fixed list of landmark pairs
 * and are drawn before the joint dots. A bone or a dot appears only when its landmarks have an
 * in-frame likelihood of at least 0.5.
 */
package com.alrevex.xuangame.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import com.google.mlkit.vision.pose.Pose
import com.google.mlkit.vision.pose.PoseLandmark

class PoseOverlay(context: Context) : View(context) {

    // 将图像坐标缩放到视图尺寸；前置摄像头时水平镜像，使骨架与画面对齐
    private var pose: Pose? = null
    /**
     * These defaults equal the analyzer's 640x480 target and are used until the first updatePose
     * call.
     */
    private var imageWidth: Int = 640
    private var imageHeight: Int = 480
    private var isFrontCamera: Boolean = true

    private val dotPaint = Paint().apply {
        color = Color.parseColor("#A78BFA")  // 紫 400
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val linePaint = Paint().apply {
        color = Color.parseColor("#6366F1")  // 靛 500
        // Bone lines are 6 px wide; joint dots have a radius of 8 px.
        strokeWidth = 6f
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    // 骨骼连接（关键点索引对）
    private val connections = listOf(
        PoseLandmark.LEFT_SHOULDER to PoseLandmark.RIGHT_SHOULDER,
        PoseLandmark.LEFT_SHOULDER to PoseLandmark.LEFT_HIP,
        PoseLandmark.RIGHT_SHOULDER to PoseLandmark.RIGHT_HIP,
        PoseLandmark.LEFT_HIP to PoseLandmark.RIGHT_HIP,
        PoseLandmark.LEFT_SHOULDER to PoseLandmark.LEFT_ELBOW,
        PoseLandmark.LEFT_ELBOW to PoseLandmark.LEFT_WRIST,
        PoseLandmark.RIGHT_SHOULDER to PoseLandmark.RIGHT_ELBOW,
        PoseLandmark.RIGHT_ELBOW to PoseLandmark.RIGHT_WRIST,
        PoseLandmark.LEFT_HIP to PoseLandmark.LEFT_KNEE,
        PoseLandmark.LEFT_KNEE to PoseLandmark.LEFT_ANKLE,
        PoseLandmark.RIGHT_HIP to PoseLandmark.RIGHT_KNEE,
        PoseLandmark.RIGHT_KNEE to PoseLandmark.RIGHT_ANKLE,
    )

    fun updatePose(
        newPose: Pose?,
        imgWidth: Int,
        imgHeight: Int,
        frontCamera: Boolean
    ) {
        pose = newPose
        imageWidth = imgWidth
        imageHeight = imgHeight
        isFrontCamera = frontCamera
        // postInvalidate may be called off the UI thread, so poses can be passed straight from the
        // analysis thread.
        postInvalidate()
    }

    /**
     * Example: for a view 1080 wide and imageWidth 480, the scale is 2.25, so x=100 maps to 225,
     * or to 855 once mirrored for the front camera.
     */
    private fun translateX(x: Float): Float {
        val scale = width.toFloat() / imageWidth
        return if (isFrontCamera) width - (x * scale) else x * scale
    }

    private fun translateY(y: Float): Float {
        // Height uses its own scale, separate from width, so the mapped skeleton always spans the
        // whole view.
        val scale = height.toFloat() / imageHeight
        return y * scale
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A null pose draws nothing, so passing null to updatePose clears the skeleton.
        val p = pose ?: return

        // 画骨骼连线
        for ((startType, endType) in connections) {
            // The 12 pairs cover the torso, arms and legs. When either landmark is missing, only
            // that bone is skipped.
            val start = p.getPoseLandmark(startType) ?: continue
            val end = p.getPoseLandmark(endType) ?: continue
            // Example: a wrist at likelihood 0.3 hides the elbow-to-wrist bone, while the
            // shoulder-to-elbow bone still draws if both of its ends are at 0.5 or above.
            if (start.inFrameLikelihood < 0.5f || end.inFrameLikelihood < 0.5f) continue
            canvas.drawLine(
                translateX(start.position.x), translateY(start.position.y),
                translateX(end.position.x), translateY(end.position.y),
                linePaint
            )
        }

        // 画关键点
        for (lm in p.allPoseLandmarks) {
            // The same threshold applies to every landmark, including those that appear in no
            // connection pair. Those show up as lone dots.
            if (lm.inFrameLikelihood < 0.5f) continue
            canvas.drawCircle(
                translateX(lm.position.x), translateY(lm.position.y),
                8f, dotPaint
            )
        }
    }
}
