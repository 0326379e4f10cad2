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
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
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
    private fun slider() = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
    private fun setMinutes(minutes: Float) = slider().performSemanticsAction(SemanticsActions.SetProgress) { it(minutes) }
    private val segments = ReflectionHelpers.getStaticField<MutableList<Any>>(ShadowVibrator::class.java, "vibrationEffectSegments")

    private fun start(mode: Int, minutes: Float = 0f) {
        node(R.string.understand).performClick()
        setMinutes(minutes)
        segments.clear()
        node(mode).performClick()
    }

    /** Each buzz in the next [millis] ms: when it began (ms after the first), its length and amplitude. */
    private fun buzzes(millis: Long): List<Triple<Long, Long, Int>> {
        val found = mutableListOf<Triple<Long, Long, Int>>()
        val begin = System.currentTimeMillis()
        while (System.currentTimeMillis() - begin < millis) {
            (segments.toList().lastOrNull() as StepSegment?)?.let {
                segments.clear()
                found += Triple(System.currentTimeMillis(), it.duration, (it.amplitude * 255).roundToInt())
            }
            Thread.sleep(5)
        }
        return found.map { Triple(it.first - found.first().first, it.second, it.third) }
    }

    private fun assertNear(expected: List<Long>, actual: List<Long>) {
        assertEquals(expected.size, actual.size)
        expected.zip(actual).forEach { (e, a) -> assertTrue("$a ms, not $e", a in e - 120..e + 120) }
    }

    @Test
    fun introShowsAtStartAndOnlyItsButtonClosesIt() {
        node(R.string.instructions_title).assertIsDisplayed()
        node(R.string.intro).assertIsDisplayed()
        ShadowDialog.getLatestDialog().onBackPressed()
        node(R.string.instructions_title).assertIsDisplayed()
        node(R.string.understand).performClick()
        node(R.string.instructions_title).assertDoesNotExist()
        node(R.string.choose_mode).assertIsDisplayed()
        rule.activityRule.scenario.recreate()
        node(R.string.instructions_title).assertDoesNotExist()
    }

    @Test
    fun sessionLengthIsSetBySliderAndPresetsAndLockedWhileRunning() {
        node(R.string.understand).performClick()
        assertLabel(5)
        setMinutes(12.7f)
        assertLabel(12)
        node(R.string.standard).performClick()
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
        rule.waitForIdle()
        assertFalse(player.isPlaying)
        assertEquals(0, player.currentPosition)
    }

    @Test
    fun standardBuzzesHalfASecondEveryOneAndAHalfSeconds() {
        start(R.string.standard)
        val found = buzzes(3200)
        assertNear(listOf(0L, 1500, 3000), found.map { it.first })
        assertTrue(found.all { it.second == 500L && it.third == 255 })
        node(R.string.stop).performClick()
    }

    @Test
    fun continuousBuzzesTenSecondsBackToBack() {
        start(R.string.continuous)
        val found = buzzes(10300)
        assertNear(listOf(0L, 10000), found.map { it.first })
        assertTrue(found.all { it.second == 10000L && it.third == 255 })
        node(R.string.stop).performClick()
    }

    @Test
    fun burstBuzzesThreeTimesThenPauses() {
        start(R.string.burst)
        val found = buzzes(2300)
        assertNear(listOf(0L, 200, 400, 2100), found.map { it.first })
        assertTrue(found.all { it.second == 100L && it.third == 255 })
        node(R.string.stop).performClick()
    }

    @Test
    fun modulatedRampsAmplitudeUpThenDownThenPauses() {
        start(R.string.modulated)
        val found = buzzes(4400)
        assertEquals((50..250 step 20) + (255 downTo 55 step 20) + 50, found.map { it.third })
        assertNear((0L..3150 step 150) + 4300, found.map { it.first })
        assertTrue(found.all { it.second == 100L })
        node(R.string.stop).performClick()
    }

    @Test
    fun sessionEndsOnStopOrWhenTheTimeRunsOutButNotAtZeroMinutes() {
        start(R.string.standard)
        Thread.sleep(2000)
        node(R.string.stop).performClick()
        assertTrue(shadowOf(rule.activity.getSystemService(Vibrator::class.java)).isCancelled)
        segments.clear()
        assertEquals(emptyList<Any>(), buzzes(1600))
        setMinutes(0.05f)
        node(R.string.standard).performClick()
        rule.waitUntil(6000) { rule.onAllNodesWithText(text(R.string.choose_mode)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun instructionsShowThePictureAndOneStepALine() {
        node(R.string.understand).performClick()
        rule.onNodeWithContentDescription(text(R.string.image_desc)).assertExists()
        val shown = rule.onNodeWithText("1.", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        assertEquals(listOf("1.", "2.", "3."), shown.lines().drop(1).map { it.take(2) })
    }
}
