package com.elmetro.aquaticdemo

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import com.elmetro.aquaticdemo.ui.theme.AquaticDemoTheme

class MainActivity : ComponentActivity() {
    /**
     * Must be registered while the activity is being constructed, before it starts; the demo is
     * shown whether or not permission is granted.
     */
    private val requestCameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        setDemoContent(granted)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With permission already held, no prompt appears; otherwise the content appears only
        // after the user answers.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            setDemoContent(true)
        } else {
            requestCameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    private fun setDemoContent(cameraAllowed: Boolean) {
        setContent {
            AquaticDemoTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Color.Black
                ) {
                    AquaticDemo(cameraAllowed = cameraAllowed)
                }
            }
        }
    }
}
