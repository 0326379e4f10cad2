/*
 * Robolectric tests drive MainActivity through a Compose rule and check the intro dialog, the
 * session length controls, the looping sound and the vibration pattern of each mode. The sound
 * rule runs before the activity rule, so the shadow MediaPlayer already knows the sound and
 * captures the created player into player. Vibration is read from the shadow vibrator's static
 * list of recorded segments, which the tests clear before each step they measure. The helper start
 * dismisses the intro, removes the time limit and launches a mode, and assertBuzzes samples buzzes
 * from a background thread.
 */
package nodomain.synapp.neurocalm

import android.media.MediaPlayer
import android.os.Vibrator
import android.os.vibrator.StepSegment
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.robolectric.RobolectricTestRunner
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import kotlin.concurrent.thread
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Assigned by the shadow's create listener, so reading it before the activity creates a player
     * throws.
     */
    private lateinit var player: MediaPlayer

    // The sound must be known to the MediaPlayer shadow before the activity first composes.
    @get:Rule(order = 0)
    val sound = object : ExternalResource() {
        override fun before() {
            ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://nodomain.synapp.neurocalm/${R.raw.result}"),
                ShadowMediaPlayer.MediaInfo())
            ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = rule.activity.getString(id)
    private fun node(id: Int) = rule.onNodeWithText(text(id))
    private fun assertLabel(minutes: Int) = rule.onNodeWithText(text(R.string.duration_label), substring = true)
        .assertTextEquals("${text(R.string.duration_label)} $minutes ${text(R.string.minutes)}")
    /**
     * Matches the one node exposing SetProgress, so a second such node would make this lookup
     * fail.
     */
    private fun slider() = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
    private fun setMinutes(minutes: Float) = slider().performSemanticsAction(SemanticsActions.SetProgress) { it(minutes) }
    /**
     * The static list that ShadowVibrator appends each recorded segment to; clearing it means
     * later reads see only new buzzes.
     */
    private val segments = ReflectionHelpers.getStaticField<MutableList<Any>>(ShadowVibrator::class.java, "vibrationEffectSegments")

    /**
     * Closes the intro first, because it covers the screen, and sets zero minutes so the mode runs
     * with no time limit.
     */
    private fun start(mode: Int) {
        node(R.string.understand).performClick()
        setMinutes(0f)
        segments.clear()
        node(mode).performClick()
    }

    /** Runs [mode] with no time limit and checks each buzz of its first [millis] ms: start, length, amplitude. */
    private fun assertBuzzes(mode: Int, millis: Long, times: List<Long>, length: Long, amplitudes: List<Int>) {
        val found = mutableListOf<Triple<Long, Long, Int>>()
        // Watches from a thread of its own, so that each buzz is seen within a few ms of its start.
        val watcher = thread {
            val begin = System.currentTimeMillis()
            // Stops millis ms after the first buzz, or after the start of the watch if none has
            // come; for standard with 3200, buzzes at 0, 1500 and 3000 ms are all caught.
            while (System.currentTimeMillis() - (found.firstOrNull()?.first ?: begin) < millis) {
                (segments.toList().lastOrNull() as StepSegment?)?.let {
                    segments.clear()
                    // The amplitude fraction is scaled to 0..255, so full strength 1.0 becomes
                    // 255.
                    found += Triple(System.currentTimeMillis(), it.duration, (it.amplitude * 255).roundToInt())
                }
                Thread.sleep(5)
            }
        }
        start(mode)
        watcher.join()
        node(R.string.stop).performClick()
        assertEquals(amplitudes, found.map { it.third })
        // Each start, taken relative to the first buzz, must fall within 120 ms of its expected
        // time, so 1500 accepts 1380..1620.
        times.zip(found.map { it.first - found[0].first }).forEach { (time, at) -> assertTrue("$at ms, not $time", at in time - 120..time + 120) }
        assertTrue(found.all { it.second == length })
    }

    @Test
    fun introShowsAtStartAndOnlyItsButtonClosesIt() {
        node(R.string.instructions_title).assertIsDisplayed()
        node(R.string.intro).assertIsDisplayed()
        // Pressing back on the dialog must leave it open.
        ShadowDialog.getLatestDialog().onBackPressed()
        node(R.string.instructions_title).assertIsDisplayed()
        node(R.string.understand).performClick()
        node(R.string.instructions_title).assertDoesNotExist()
        node(R.string.choose_mode).assertIsDisplayed()
        // After recreation the dismissed intro must stay gone.
        rule.activityRule.scenario.recreate()
        node(R.string.instructions_title).assertDoesNotExist()
    }

    @Test
    fun sessionLengthIsSetBySliderAndPresetsAndLockedWhileRunning() {
        node(R.string.understand).performClick()
        assertLabel(5)
        // Expecting 12 from 12.7 shows the minutes are cut down, not rounded.
        setMinutes(12.7f)
        assertLabel(12)
        node(R.string.standard).performClick()
        // While a session runs, the slider, the preset buttons and the sound toggle are all
        // disabled.
        slider().assertIsNotEnabled()
        rule.onNodeWithText("1 min").assertIsNotEnabled()
        rule.onNode(isToggleable()).assertIsNotEnabled()
        node(R.string.stop).performClick()
        rule.onNodeWithText("10 min").assertIsEnabled().performClick()
        assertLabel(10)
    }

    @Test
    fun soundLoopsOnlyWhenTickedAndRewindsWhenTheSessionEnds() {
        start(R.string.standard)
        assertFalse(player.isPlaying)
        node(R.string.stop).performClick()
        rule.onNode(isToggleable()).performClick()
        node(R.string.burst).performClick()
        assertTrue(player.isPlaying)
        assertTrue(player.isLooping)
        node(R.string.stop).performClick()
        // Lets the stop finish before the player is checked for being paused and rewound to 0.
        rule.waitForIdle()
        assertFalse(player.isPlaying)
        assertEquals(0, player.currentPosition)
    }

    @Test
    fun standardBuzzesHalfASecondEveryOneAndAHalfSeconds() =
        assertBuzzes(R.string.standard, 3200, listOf(0, 1500, 3000), 500, List(3) { 255 })

    @Test
    fun continuousBuzzesTenSecondsBackToBack() =
        assertBuzzes(R.string.continuous, 10300, listOf(0, 10000), 10000, List(2) { 255 })

    @Test
    fun burstBuzzesThreeTimesThenPauses() =
        assertBuzzes(R.string.burst, 2200, listOf(0, 200, 400, 2100), 100, List(4) { 255 })

    @Test
    fun modulatedRampsAmplitudeUpThenDownThenPauses() =
        assertBuzzes(R.string.modulated, 4400, (0L..3150 step 150) + 4300, 100, (50..250 step 20) + (255 downTo 55 step 20) + 50)

    @Test
    fun sessionEndsOnStopOrWhenTheTimeRunsOutButNotAtZeroMinutes() {
        start(R.string.standard)
        Thread.sleep(2000)
        node(R.string.stop).performClick()
        assertTrue(shadowOf(rule.activity.getSystemService(Vibrator::class.java)).isCancelled)
        segments.clear()
        // 1600 ms is longer than the 1500 ms standard cycle, so a buzz still scheduled would show
        // up here.
        Thread.sleep(1600)
        assertEquals(emptyList<Any>(), segments)
        // A non-zero fraction of a minute must end on its own, which the wait detects when the
        // mode choice appears again.
        setMinutes(0.05f)
        node(R.string.standard).performClick()
        rule.waitUntil(6000) { rule.onAllNodesWithText(text(R.string.choose_mode)).fetchSemanticsNodes().isNotEmpty() }
        // Leaving the screen stops a session with sound, and its end does not touch the released player.
        rule.onNode(isToggleable()).performClick()
        node(R.string.standard).performClick()
        // Kept so its state can be checked after recreation has released it.
        val released = player
        rule.activityRule.scenario.recreate()
        segments.clear()
        Thread.sleep(1600)
        assertEquals(emptyList<Any>(), segments)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(released).state)
    }

    @Test
    fun instructionsShowThePictureAndOneStepALine() {
        node(R.string.understand).performClick()
        rule.onNodeWithContentDescription(text(R.string.image_desc)).assertExists()
        val shown = rule.onNodeWithText("1.", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        // The first line of the text is skipped, and each later line must begin with its step
        // number.
        assertEquals(listOf("1.", "2.", "3."), shown.lines().drop(1).map { it.take(2) })
    }
}
