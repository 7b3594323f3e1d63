// Stand-in for ML Kit's pose detector options: only the members the app calls.
package com.google.mlkit.vision.pose.defaults

class PoseDetectorOptions private constructor(private val detectorMode: Int) {
    class Builder {
        private var detectorMode = STREAM_MODE

        fun setDetectorMode(mode: Int) = apply { detectorMode = mode }

        fun build() = PoseDetectorOptions(detectorMode)
    }

    companion object {
        const val STREAM_MODE = 1
    }
}
