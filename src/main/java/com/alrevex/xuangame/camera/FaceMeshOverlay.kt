/*
 * Draws a face mesh as a wireframe over a camera preview. updateMesh stores the latest mesh
 * together with the image size and lens facing, then asks for a redraw. onDraw maps each point
 * from image coordinates to view coordinates and mirrors x for the front camera. It draws the
 * triangle edges faintly first and then every mesh point as a dot on top.
 */
package com.alrevex.xuangame.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import com.google.mlkit.vision.facemesh.FaceMesh

class FaceMeshOverlay(context: Context) : View(context) {

    // 与 PoseOverlay 相同的坐标映射
    private var mesh: FaceMesh? = null
    /**
     * These defaults equal the analyzer's 640x480 target and are used until the first updateMesh
     * call.
     */
    private var imageWidth: Int = 640
    private var imageHeight: Int = 480
    /**
     * When true, x positions are mirrored so the mesh lines up with a mirrored front-camera
     * preview.
     */
    private var isFrontCamera: Boolean = true

    private val dotPaint = Paint().apply {
        color = Color.parseColor("#C084FC")   // 紫 400
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val trianglePaint = Paint().apply {
        color = Color.parseColor("#4C1D95")   // 紫 900 线条
        strokeWidth = 1f
        style = Paint.Style.STROKE
        isAntiAlias = true
        // Alpha is set after color because assigning a color also replaces the alpha. The value 80
        // out of 255 keeps the dense mesh lines faint.
        alpha = 80
    }

    fun updateMesh(
        newMesh: FaceMesh?,
        imgWidth: Int,
        imgHeight: Int,
        frontCamera: Boolean
    ) {
        mesh = newMesh
        imageWidth = imgWidth
        imageHeight = imgHeight
        isFrontCamera = frontCamera
        // postInvalidate may be called off the UI thread, so updates can come straight from the
        // analysis thread.
        postInvalidate()
    }

    /**
     * Example: for a view 1080 wide and imageWidth 480, the scale is 2.25, so x=100 maps to 225,
     * or to 1080-225=855 for the front camera.
     */
    private fun translateX(x: Float): Float {
        val scale = width.toFloat() / imageWidth
        return if (isFrontCamera) width - (x * scale) else x * scale
    }

    private fun translateY(y: Float): Float {
        // Height uses its own scale, separate from width, so the mapped points always span the
        // whole view.
        val scale = height.toFloat() / imageHeight
        return y * scale
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A null mesh draws nothing, so passing null to updateMesh clears the overlay.
        val m = mesh ?: return

        // 绘制三角面连线（线框模式）
        for (tri in m.allTriangles) {
            val pts = tri.allPoints
            // A triangle is drawn only when it has exactly three points; any other entry is
            // skipped.
            if (pts.size == 3) {
                canvas.drawLine(
                    translateX(pts[0].position.x), translateY(pts[0].position.y),
                    translateX(pts[1].position.x), translateY(pts[1].position.y),
                    trianglePaint
                )
                canvas.drawLine(
                    translateX(pts[1].position.x), translateY(pts[1].position.y),
                    translateX(pts[2].position.x), translateY(pts[2].position.y),
                    trianglePaint
                )
                canvas.drawLine(
                    translateX(pts[2].position.x), translateY(pts[2].position.y),
                    translateX(pts[0].position.x), translateY(pts[0].position.y),
                    trianglePaint
                )
            }
        }

        // 绘制顶点
        for (p in m.allPoints) {
            // Points are drawn after the lines, so the 2 px dots stay visible above the wireframe.
            canvas.drawCircle(translateX(p.position.x), translateY(p.position.y), 2f, dotPaint)
        }
    }
}
