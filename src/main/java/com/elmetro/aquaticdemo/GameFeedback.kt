/*
 * Plays a short sound with a matching vibration waveform for each game event: scan ready,
 * checkpoint, trick, bank, finish and error. Six clips are loaded into one SoundPool when the
 * object is built. Every event goes through the private play and vibratePattern helpers, which
 * swallow exceptions, so a failure only leaves that event silent. release frees the pool, and the
 * two freestyle screens call it from their disposers.
 */
package com.elmetro.aquaticdemo

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.VibrationEffect
import android.os.Vibrator

class GameFeedback(context: Context) {
    private val appContext = context.applicationContext
    private val vibrator = appContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    private val soundPool = SoundPool.Builder()
        .setMaxStreams(4)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()

    private val scanReadyId = soundPool.load(appContext, R.raw.ap_scan_ready, 1)
    private val checkpointId = soundPool.load(appContext, R.raw.ap_checkpoint, 1)
    private val trickId = soundPool.load(appContext, R.raw.ap_trick, 1)
    private val comboId = soundPool.load(appContext, R.raw.ap_combo, 1)
    private val finishId = soundPool.load(appContext, R.raw.ap_finish, 1)
    private val errorId = soundPool.load(appContext, R.raw.ap_error, 1)

    fun scanReady() {
        play(scanReadyId, volume = 0.72f, rate = 1f)
        vibratePattern(longArrayOf(0, 22, 38, 34))
    }

    fun checkpoint(combo: Int) {
        // Pitch rises with the combo: 2 gives 1.06 and 5 or more caps at 1.28, while 0 or 1 play
        // at normal speed.
        val rate = when {
            combo >= 5 -> 1.28f
            combo == 4 -> 1.20f
            combo == 3 -> 1.13f
            combo == 2 -> 1.06f
            else -> 1.0f
        }
        play(checkpointId, volume = 0.82f, rate = rate)
        if (combo >= 3) {
            // An extra layer starts at combo 3, which gives 0.94 + 0.075 = 1.015; from combo 9
            // (1.165) the 1.16 cap applies.
            play(comboId, volume = 0.34f, rate = (0.94f + combo * 0.025f).coerceAtMost(1.16f))
        }
        vibratePattern(if (combo >= 3) longArrayOf(0, 26, 28, 58) else longArrayOf(0, 42))
    }

    fun trick() {
        play(trickId, volume = 0.76f, rate = 1f)
        vibratePattern(longArrayOf(0, 30))
    }

    fun bank() {
        play(comboId, volume = 0.76f, rate = 1f)
        vibratePattern(longArrayOf(0, 24, 30, 48))
    }

    fun finish() {
        play(finishId, volume = 0.82f, rate = 1f)
        vibratePattern(longArrayOf(0, 42, 45, 56, 55, 88))
    }

    fun error() {
        play(errorId, volume = 0.52f, rate = 1f)
        vibratePattern(longArrayOf(0, 24))
    }

    private fun play(id: Int, volume: Float, rate: Float) {
        try {
            // Both channels get the same volume, priority 1 and no loop, and the rate is clamped
            // to the 0.5–2.0 range SoundPool accepts.
            soundPool.play(id, volume, volume, 1, 0, rate.coerceIn(0.5f, 2.0f))
        } catch (_: Exception) {
        }
    }

    private fun vibratePattern(pattern: LongArray) {
        try {
            vibrator?.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } catch (_: Exception) {
        }
    }

    fun release() {
        try {
            soundPool.release()
        } catch (_: Exception) {
        }
    }
}
