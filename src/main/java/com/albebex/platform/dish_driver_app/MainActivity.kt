/*
 * Plays a bundled alarm sound at full alarm-stream volume when the Flutter side asks over a method
 * channel, and puts the alarm volume back afterwards. Calls from Flutter arrive in the
 * configureFlutterEngine handler, which sends each one to playAlarm or stopAlarm. playAlarm first
 * stops any earlier sound, then saves the current alarm volume, raises it to maximum and prepares
 * a MediaPlayer in the background. stopAlarm cancels any pending timed stop, releases the player
 * and restores the saved volume. The player, the saved volume and the handler's queued callbacks
 * are state that only these two methods change.
 */
package com.albebex.platform.dish_driver_app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import ma.dishstore.driver.R

class MainActivity : FlutterActivity() {

    private val channel = "dish/notification_sound"
    private val handler = Handler(Looper.getMainLooper())

    private var player: MediaPlayer? = null
    /**
     * A value of -1 means no volume is saved; stopAlarm restores only values of zero or more, then
     * resets to -1, so a second stop does not restore again.
     */
    private var savedAlarmVolume: Int = -1

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channel)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    // Single play of the alarm sound, not looping
                    "playShort" -> {
                        playAlarm(loop = false, durationSeconds = 0)
                        result.success(null)
                    }

                    // Looping alarm sound, stopped after durationSeconds if given
                    "playSound" -> {
                        // A missing argument becomes 0, which means the sound loops until
                        // stopSound or onDestroy.
                        val durationSeconds = call.argument<Int>("durationSeconds") ?: 0
                        playAlarm(loop = true, durationSeconds = durationSeconds)
                        result.success(null)
                    }

                    // Pickup: single play of the alarm sound, not looping
                    "playPickup" -> {
                        playAlarm(loop = false, durationSeconds = 0)
                        result.success(null)
                    }

                    // Stop any playing alarm
                    "stopSound" -> {
                        stopAlarm()
                        result.success(null)
                    }

                    else -> result.notImplemented()
                }
            }
    }

    private fun playAlarm(loop: Boolean, durationSeconds: Int) {
        stopAlarm()

        try {
            // New-order alarm should use ALARM stream
            val manager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val maxAlarm = manager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            savedAlarmVolume = manager.getStreamVolume(AudioManager.STREAM_ALARM)

            // Flag 0 changes the volume without showing any volume UI.
            manager.setStreamVolume(AudioManager.STREAM_ALARM, maxAlarm, 0)

            MediaPlayer().also { player = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )

                // Play the new order alarm sound from res/raw
                val afd = resources.openRawResourceFd(R.raw.new_order)
                setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                afd.close()

                isLooping = loop
                setVolume(1.0f, 1.0f)

                // prepareAsync returns before the player is ready, so playback only starts here.
                setOnPreparedListener { start() }
                setOnCompletionListener {
                    // If looping, keep it alive until we stop it
                    if (!loop) stopAlarm()
                }

                prepareAsync()
            }

            // If a duration is provided, stop after that many seconds
            if (durationSeconds > 0) {
                // For example, 30 posts a stop after 30000 ms, while 5000 is cut to 3600, so the
                // stop comes after one hour.
                val clamped = durationSeconds.coerceAtMost(3600)
                handler.postDelayed({ stopAlarm() }, clamped * 1000L)
            }
        } catch (_: Exception) {
            // A failure partway through still releases the player and undoes the volume change.
            stopAlarm()
        }
    }

    private fun stopAlarm() {
        // The null token clears every pending callback on this handler, so a timer from an earlier
        // alarm cannot stop a newer one.
        handler.removeCallbacksAndMessages(null)

        // Each call has its own catch, so release and the volume restore still run if stop throws.
        try { player?.stop() } catch (_: Exception) {}
        try { player?.release() } catch (_: Exception) {}
        player = null

        // Restore the alarm volume saved before playback
        if (savedAlarmVolume >= 0) {
            try {
                val manager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                manager.setStreamVolume(AudioManager.STREAM_ALARM, savedAlarmVolume, 0)
            } catch (_: Exception) {}
            savedAlarmVolume = -1
        }
    }

    override fun onDestroy() {
        stopAlarm()
        super.onDestroy()
    }
}
