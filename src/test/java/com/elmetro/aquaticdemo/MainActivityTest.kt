/*
 * Launches the app's launcher activity under Robolectric and checks that the main menu appears
 * whether the camera permission is granted or refused. The first test grants the permission before
 * launch, then draws the window's decor view into a bitmap and writes it as a PNG under target.
 * The second answers the activity's own permission request with a denial. It then opens the first
 * mode, expects the camera-required screen, backs out and checks that every GameFeedback built
 * meanwhile was released.
 */
package com.elmetro.aquaticdemo

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mockConstruction
import org.mockito.Mockito.verify
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode makes view.draw fill the bitmap with real pixels. The qualifiers fix a
 * landscape screen of 800 by 400 dp for both tests.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
    )

    private fun assertMenu() {
        compose.onNodeWithText("PARCOURS AR").assertExists()
        compose.onNodeWithText("FREESTYLE GUIDÉ").assertExists()
        compose.onNodeWithText("FREESTYLE").assertExists()
        // The text is matched exactly, including the two spaces before the chevron, and exactly
        // three nodes must carry it.
        assertEquals(3, compose.onAllNodesWithText("LANCER  ›").fetchSemanticsNodes().size)
    }

    /** The start job; the README's start command runs it and keeps its screenshot. */
    @Test
    fun startsToTheMenuWithTheCameraGranted() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        launch().use { scenario ->
            assertMenu()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target").mkdirs()
                File("target/aquaticdemo-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }

    @Test
    fun refusedCameraStillShowsTheMenuAndTheCourseAsksForIt() = mockConstruction(GameFeedback::class.java).use { feedbacks ->
        launch().use { scenario ->
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                // The activity must have asked for CAMERA alone on launch. The denial is then fed
                // back through its real callback with the same request code and permission array.
                assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            }
            assertMenu()
            compose.onAllNodesWithText("LANCER  ›")[0].performClick()
            compose.onNodeWithText("CAMÉRA REQUISE").assertExists()
            compose.onNodeWithText("Retour").performClick()
            assertMenu()
            // Leaving the course releases whatever feedback it made.
            feedbacks.constructed().forEach { verify(it).release() }
        }
    }
}
