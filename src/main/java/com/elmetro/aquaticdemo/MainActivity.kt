package com.elmetro.aquaticdemo

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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

// Menu of the demo and switch between its modes; each mode comes back here through its exit.
@Composable
fun AquaticDemo(cameraAllowed: Boolean) {
    var mode by remember { mutableStateOf(DemoMode.MENU) }
    when (mode) {
        DemoMode.MENU -> BoxWithConstraints(Modifier.fillMaxSize().background(DeepNavy)) {
            // Side by side when the screen is wider than tall (landscape), stacked otherwise; the
            // column scrolls so nothing is cut off on a short screen.
            val wide = maxWidth > maxHeight
            val cards: @Composable (Modifier) -> Unit = { cardModifier ->
                MenuCard("PARCOURS AR", "Traverse 8 portails placés dans ta pièce, en réalité augmentée.", AquaMint, cardModifier) { mode = DemoMode.COURSE }
                MenuCard("FREESTYLE GUIDÉ", "Réalise les figures demandées, l’une après l’autre.", AquaGold, cardModifier) { mode = DemoMode.FREESTYLE_GUIDED }
                MenuCard("FREESTYLE", "Figures libres : vrilles, loops et combos jusqu’à ×6.", PulseViolet, cardModifier) { mode = DemoMode.FREESTYLE }
            }
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                AquaticMark(40.dp)
                Spacer(Modifier.height(8.dp))
                Text("IMMERSION//AQUATIQUE", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
                Text("CHOISIS TON MODE DE JEU", color = AquaMint, fontSize = 9.sp, fontWeight = FontWeight.Black, letterSpacing = 1.6.sp)
                Spacer(Modifier.height(18.dp))
                if (wide) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp)) { cards(Modifier.weight(1f)) }
                } else {
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) { cards(Modifier.fillMaxWidth()) }
                }
            }
        }
        DemoMode.COURSE -> ARCourseMode(cameraAllowed) { mode = DemoMode.MENU }
        DemoMode.FREESTYLE_GUIDED, DemoMode.FREESTYLE -> Box(Modifier.fillMaxSize().background(DeepNavy), contentAlignment = Alignment.Center) {
            OutlinedButton(onClick = { mode = DemoMode.MENU }, content = ComposableSingletonsMainActivity.quitterOutlinedAt680)
        }
    }
}

@Composable
private fun MenuCard(title: String, description: String, accent: Color, modifier: Modifier, onLaunch: () -> Unit) {
    Column(
        modifier
            .background(Color(0xFF0A2236), RoundedCornerShape(18.dp))
            .border(1.dp, accent.copy(alpha = 0.30f), RoundedCornerShape(18.dp))
            .padding(18.dp)
    ) {
        Text(title, color = accent, fontSize = 15.sp, fontWeight = FontWeight.Black, letterSpacing = 1.2.sp)
        Spacer(Modifier.height(6.dp))
        Text(description, color = Color.White.copy(alpha = 0.66f), fontSize = 11.sp)
        Spacer(Modifier.height(14.dp))
        Button(onClick = onLaunch, colors = ButtonDefaults.buttonColors(containerColor = AquaMint), content = ComposableSingletonsMainActivity.lancerButton)
    }
}
