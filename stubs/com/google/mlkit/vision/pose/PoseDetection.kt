// Stand-in for ML Kit's pose detector, whose model cannot be had here: process completes its Task
// with the pose that a run supplied for the next frame, or with a pose with no landmarks.
package com.google.mlkit.vision.pose

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions
import java.util.concurrent.ConcurrentLinkedQueue

interface PoseDetector {
    fun process(image: InputImage): Task<Pose>
    fun close()
}

object PoseDetection {
    private val supplied = ConcurrentLinkedQueue<Pose>()

    /** Supplies the detection for the next frame that a pose detector processes. */
    fun supply(pose: Pose) {
        supplied.add(pose)
    }

    fun getClient(options: PoseDetectorOptions): PoseDetector = object : PoseDetector {
        // Ignores the image, unlike ML Kit's detector; gives the next supplied pose, or one with
        // no landmarks.
        override fun process(image: InputImage): Task<Pose> =
            Tasks.forResult(supplied.poll() ?: Pose(emptyList()))

        override fun close() {}
    }
}
