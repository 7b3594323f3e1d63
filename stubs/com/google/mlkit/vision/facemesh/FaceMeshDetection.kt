// Stand-in for ML Kit's face mesh detector, whose model cannot be had here: process completes its
// Task with the meshes that a run supplied for the next frame, or with none.
package com.google.mlkit.vision.facemesh

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.ConcurrentLinkedQueue

interface FaceMeshDetector {
    fun process(image: InputImage): Task<List<FaceMesh>>
    fun close()
}

object FaceMeshDetection {
    private val supplied = ConcurrentLinkedQueue<List<FaceMesh>>()

    /** Supplies the detection for the next frame that a face mesh detector processes. */
    fun supply(meshes: List<FaceMesh>) {
        supplied.add(meshes)
    }

    fun getClient(options: FaceMeshDetectorOptions): FaceMeshDetector = object : FaceMeshDetector {
        // Ignores the image, unlike ML Kit, which runs its model on it; gives the next supplied
        // list, or an empty one.
        override fun process(image: InputImage): Task<List<FaceMesh>> =
            Tasks.forResult(supplied.poll() ?: emptyList())

        override fun close() {}
    }
}

class FaceMeshDetectorOptions private constructor(private val useCase: Int) {
    class Builder {
        private var useCase = FACE_MESH

        fun setUseCase(useCase: Int) = apply { this.useCase = useCase }

        fun build() = FaceMeshDetectorOptions(useCase)
    }

    companion object {
        const val FACE_MESH = 1
    }
}
