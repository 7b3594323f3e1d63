// Stand-in for the camera, a device that Robolectric does not have: registers a front camera with
// Robolectric's camera service, so that CameraManager binds to it as on a phone.
package com.alrevex.xuangame

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.util.Size
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

object FakeCamera {
    private const val HAL_BLOB = 0x21

    fun install() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadow.set(
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
        )
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
        val streams = StreamConfigurationMapBuilder.newBuilder()
        for (format in listOf(ImageFormat.PRIVATE, ImageFormat.YUV_420_888, HAL_BLOB)) {
            for (size in listOf(Size(320, 240), Size(640, 480), Size(1280, 720), Size(1920, 1080))) {
                streams.addOutputSize(format, size)
            }
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build())
        val context = RuntimeEnvironment.getApplication()
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager
        shadowOf(cameraManager).addCamera("1", characteristics)
    }
}
