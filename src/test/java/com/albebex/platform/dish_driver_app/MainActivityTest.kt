/*
 * Drives MainActivity under Robolectric by sending calls on the "dish/notification_sound" channel
 * through the stub engine's messenger, then checks the MediaPlayer each call creates. setUp
 * records every created player, gives every media source a 4,000,000 ms duration and sets the
 * alarm stream volume to 3. With that setup the helpers can tell playing (alarm usage, volume at
 * maximum) from stopped (player in END, volume back to 3). Time passes only through idleFor, so
 * timers and clip ends fire only when a test advances the main looper.
 */
package com.albebex.platform.dish_driver_app

import android.media.AudioAttributes.USAGE_ALARM
import android.media.AudioManager
import android.media.AudioManager.STREAM_ALARM
import android.media.MediaPlayer
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.TimeUnit
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowMediaPlayer.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val players = mutableListOf<MediaPlayer>()
    private lateinit var audio: AudioManager

    @Before
    fun setUp() {
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // 4,000,000 ms is 4000 s. That is longer than the one-hour cap, and exactly what
        // idleFor(4000) waits for a one-shot clip to finish.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(4_000_000, 0) }
        audio = controller.setup().get().getSystemService(AudioManager::class.java)!!
        audio.setStreamVolume(STREAM_ALARM, 3, 0)
    }

    // Returns "" if neither result method is called. idleFor(0) first runs whatever is already
    // queued on the main looper, so work the handler posted is done before answer is read.
    private fun call(method: String, vararg arguments: Pair<String, Any>): String {
        var answer = ""
        controller.get().flutterEngine.dartExecutor.binaryMessenger.send(
            "dish/notification_sound", MethodCall(method, mapOf(*arguments)),
            object : MethodChannel.Result {
                override fun success(result: Any?) { answer = "success" }
                override fun notImplemented() { answer = "notImplemented" }
            })
        idleFor(0)
        return answer
    }

    private fun idleFor(seconds: Long) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

    private fun assertPlaying(looping: Boolean) {
        val player = players.last()
        assertTrue(player.isPlaying)
        assertEquals(looping, player.isLooping)
        assertEquals(USAGE_ALARM, shadowOf(player).audioAttributes.usage)
        // Playing must raise the alarm stream to its maximum. assertStopped checks that it
        // returned to the 3 set in setUp.
        assertEquals(audio.getStreamMaxVolume(STREAM_ALARM), audio.getStreamVolume(STREAM_ALARM))
    }

    private fun assertStopped(player: MediaPlayer = players.last()) {
        assertEquals(State.END, shadowOf(player).state)
        assertEquals(3, audio.getStreamVolume(STREAM_ALARM))
    }

    @Test
    fun startsAsLauncherAndAnswersTheChannel() {
        val launch = controller.get().run { packageManager.getLaunchIntentForPackage(packageName)!! }
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertEquals("success", call("stopSound"))
    }

    @Test
    fun playShortAndPlayPickupPlayOnceThenRestoreTheVolume() {
        for (method in listOf("playShort", "playPickup")) {
            call(method)
            assertPlaying(looping = false)
            idleFor(4000)
            assertStopped()
        }
    }

    @Test
    fun playSoundStopsAfterItsDurationCappedAtOneHour() {
        // Each pair is the requested seconds and the expected stop time. A request of 5 stops at 5
        // s, and 5000 is capped at 3600 s. One second before the stop time the player must still
        // be looping.
        for ((seconds, stopsAt) in listOf(5 to 5L, 5000 to 3600L)) {
            call("playSound", "durationSeconds" to seconds)
            idleFor(stopsAt - 1)
            assertPlaying(looping = true)
            idleFor(1)
            assertStopped()
        }
    }

    @Test
    fun playSoundWithoutDurationLoopsUntilStopSound() {
        call("playSound")
        idleFor(3601)
        assertPlaying(looping = true)
        call("stopSound")
        assertStopped()
    }

    @Test
    fun newPlayStopsTheOldOneAndItsTimer() {
        call("playSound", "durationSeconds" to 10)
        // This replaces the 10-second play. At 20 s the second player still loops, so the first
        // play's timer did not stop it.
        call("playSound")
        idleFor(20)
        assertPlaying(looping = true)
        call("stopSound")
        assertStopped(players.first())
        assertStopped()
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", call("vibrate"))
    }

    @Test
    fun destroyStopsThePlayingAlarm() {
        call("playSound")
        controller.destroy()
        assertStopped()
    }

    @Test
    fun playerThatCannotBeSetUpIsReleased() {
        // With no media info the player cannot be set up. The call must still answer success and
        // leave that player released.
        ShadowMediaPlayer.setMediaInfoProvider { null }
        assertEquals("success", call("playShort"))
        assertStopped()
    }
}
