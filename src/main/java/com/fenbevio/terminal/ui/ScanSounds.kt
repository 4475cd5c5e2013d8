/*
 * Plays scan feedback. Each cue queues a task on one background thread, which vibrates, then
 * sounds a tone and waits for it to end before releasing the generator. Because there is only one
 * thread, cues play strictly in order and never overlap. Any failure in the tone or the vibration
 * is swallowed.
 */
package com.fenbevio.terminal.ui

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import java.util.concurrent.Executors

/**
 * Tarama tonu ve titreşimi; tek bir arka plan iş parçacığında çalınır, UI'yi bloklamaz.
 */
object ScanSounds {
    private val player = Executors.newSingleThreadExecutor()

    fun play(context: Context, cue: ScanCue) {
        if (cue == ScanCue.NONE) return
        // The queued task holds only the application context, not the caller's context.
        val app = context.applicationContext
        player.execute {
            vibrate(app, cue)
            try {
                val toneGen = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
                val pattern: Pair<Int, Int>? = when (cue) {
                    ScanCue.SCAN ->
                        ToneGenerator.TONE_PROP_BEEP to 120
                    ScanCue.MISMATCH ->
                        ToneGenerator.TONE_PROP_ACK to 180
                    ScanCue.ALREADY ->
                        ToneGenerator.TONE_PROP_NACK to 220
                    ScanCue.ERROR ->
                        ToneGenerator.TONE_PROP_NACK to 220
                    ScanCue.OK ->
                        ToneGenerator.TONE_PROP_ACK to 180
                    ScanCue.NONE -> null
                }
                pattern?.let { (tone, duration) ->
                    toneGen.startTone(tone, duration)
                    // Blocks the worker for the tone length plus 80 ms, e.g. 120 → 200 ms for
                    // SCAN, so the tone is not released mid-play and the next cue waits.
                    Thread.sleep(duration + 80L)
                    runCatching { toneGen.release() }
                }
            } catch (e: Throwable) {
            }
        }
    }

    private fun vibrate(context: Context, cue: ScanCue) {
        try {
            val vibrator =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val manager =
                        context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                    manager.defaultVibrator
                } else {
                    @Suppress("DEPRECATION")
                    context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                }
            if (!vibrator.hasVibrator()) return
            val effect = when (cue) {
                ScanCue.SCAN ->
                    VibrationEffect.createOneShot(25L, 80)
                ScanCue.MISMATCH, ScanCue.OK ->
                    VibrationEffect.createOneShot(40L, VibrationEffect.DEFAULT_AMPLITUDE)
                ScanCue.ALREADY, ScanCue.ERROR ->
                    VibrationEffect.createWaveform(
                        longArrayOf(0, 60, 40, 60),
                        -1,
                    )
                ScanCue.NONE -> return
            }
            vibrator.vibrate(effect)
        } catch (e: Throwable) {
        }
    }
}
