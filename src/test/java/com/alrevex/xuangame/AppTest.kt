/*
 * Runs the whole app through MainActivity under Robolectric. It checks the menu texts, opening a
 * game and coming back, and the camera permission flow. Each test registers a front camera before
 * it runs and shuts CameraX down after it, so a camera bound in one test does not carry into the
 * next. Screen texts are read straight from the Compose semantics tree. The camera grant is set on
 * the Robolectric application, whose shadow answers the gate's permission check.
 */
package com.alrevex.xuangame

import android.Manifest
import android.content.pm.PackageManager
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun shutdownCamera() = FakeCamera.shutdown()

    @Before
    fun installCamera() = FakeCamera.install()

    /**
     * Without this call the gate finds no grant and shows its prompt instead of the game.
     */
    private fun grantCamera() =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

    /** The texts that the screen shows, in the order of the semantics tree. */
    private fun screenTexts(): List<String> {
        val texts = mutableListOf<String>()
        // Depth-first, parent before children, so texts come out in tree order; a node that
        // carries several texts adds all of them.
        fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts.add(it.text) }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot().fetchSemanticsNode())
        return texts
    }

    @Test
    fun launchShowsTheMenu() {
        val texts = screenTexts()
        texts.forEach(::println)
        for (text in listOf("玄游", "XUANGAME · NATIVE", "Kotlin + Compose + ML Kit", "面相", "木鱼", "姿态")) {
            assertTrue("$text not in $texts", text in texts)
        }
    }

    @Test
    fun aCardOpensItsGameAndBackReturnsToTheMenu() {
        grantCamera()
        compose.onNodeWithText("木鱼").performClick()
        compose.onNodeWithText("赛博木鱼 Cyber Muyu").assertExists()
        // CameraManager binds the game's preview and analysis to the front camera, which opens.
        FakeCamera.waitUntil(compose) {
            ProcessCameraProvider.getInstance(compose.activity).let { provider ->
                provider.isDone && provider.get().availableCameraInfos.any {
                    it.cameraState.value?.type == CameraState.Type.OPEN
                }
            }
        }
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("玄游").assertExists()
        compose.onNodeWithText("赛博木鱼 Cyber Muyu").assertDoesNotExist()
    }

    @Test
    fun withoutCameraAGameAsksAndShowsItsContentOnceGranted() {
        compose.onNodeWithText("面相").performClick()
        compose.onNodeWithText("需要相机权限才能开始游戏").assertExists()
        compose.onAllNodesWithText("Mesh Points", substring = true).assertCountEquals(0)

        // The gate's launcher ends in an activity permission request, which Robolectric records
        // but does not answer.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        grantCamera()
        // The test feeds the granted answer back by hand; the launcher's callback then sets the
        // gate's state, and the game's content replaces the prompt.
        compose.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        compose.onNodeWithText("Mesh Points: 0 / 468").assertExists()
        compose.onNodeWithText("需要相机权限才能开始游戏").assertDoesNotExist()
    }
}
