/*
 * Runs a timed vibration session on the device's vibrator, optionally with a looping sound, from a
 * single Compose screen. The activity fetches the Vibrator and hands it to VagusStimUI along with
 * a saved flag for the intro dialog. The UI holds the chosen minutes, the sound choice and the
 * running state. Each mode button starts one of four start*Vibration functions, which play a
 * pattern on a new background thread and call back when time runs out or the thread is
 * interrupted. That callback, the Stop button and leaving composition all clear the running state
 * or stop the sound. Disposal also waits for the thread before it releases the player.
 */
package nodomain.synapp.neurocalm

import android.media.MediaPlayer
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getSystemService may return null, and the not-null assertion turns that into an
        // immediate exception here rather than a failure later in the UI.
        val vibrator = getSystemService(Vibrator::class.java)!!
        setContent {
            // The intro shows at start and, once confirmed, not again after a rotation.
            var showIntro by rememberSaveable { mutableStateOf(true) }
            // The callback clears the saved flag, so the intro stays closed after the activity is
            // recreated.
            MaterialTheme { VagusStimUI(vibrator, showIntro) { showIntro = false } }
        }
    }
}

/**
 * Draws the controls and owns the session. The slider and presets set the minutes, the checkbox
 * decides whether the player starts, and isRunning locks those controls and swaps the mode buttons
 * for Stop while a session runs.
 */
@Composable
fun VagusStimUI(
    vibrator: Vibrator,
    showIntro: Boolean,
    onDismissIntro: () -> Unit
) {
    val context = LocalContext.current
    // MediaPlayer.create returns null if the resource can't be prepared, so every later use is
    // null-safe. Looping keeps the sound going for the whole session. When this composable leaves
    // composition, a running session is stopped and ended before the player is released.
    val player = remember { MediaPlayer.create(context, R.raw.result)?.apply { isLooping = true } }
    // Holds the current worker so that Stop and disposal can interrupt it. Each start replaces it
    // with the new thread.
    var vibrationThread by remember { mutableStateOf<Thread?>(null) }
    DisposableEffect(Unit) {
        // join blocks until the worker has finished, including its onStop, which pauses and
        // rewinds the player. That is why release comes only after it.
        onDispose { vibrationThread?.apply { interrupt(); join() }; vibrator.cancel(); player?.release() }
    }

    // The slider yields a fractional Float that is never rounded. A value of 4.7 is shown as 4 but
    // runs 4.7 × 60 000 = 282 000 ms. Only an exact 0 runs without end, so 0.3 still shows 0 yet
    // stops after 18 000 ms.
    var duration by remember { mutableStateOf(5f) }
    var isRunning by remember { mutableStateOf(false) }
    // remember keeps only the first value, so a later change to showIntro does not reopen
    // the dialog.
    var showDialog by remember { mutableStateOf(showIntro) }
    var playSound by remember { mutableStateOf(false) }

    // Show intro dialog
    if (showDialog) {
        AlertDialog(
            onDismissRequest = {}, // Disable dismiss outside button
            confirmButton = {
                TextButton(onClick = {
                    showDialog = false
                    onDismissIntro()
                }) { Text(stringResource(R.string.understand)) }
            },
            title = { Text(stringResource(R.string.instructions_title)) },
            text = { Text(stringResource(R.string.intro)) }
        )
    }


    Column(modifier = Modifier.padding(start = 16.dp, top = 48.dp, end = 16.dp)) {

        Text("${stringResource(R.string.duration_label)} ${duration.toInt()} ${stringResource(R.string.minutes)}")
        Slider(
            value = duration,
            onValueChange = { duration = it },
            valueRange = 0f..30f,
            enabled = !isRunning
        )
        Spacer(modifier = Modifier.height(12.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Presets set exact whole minutes, overriding any fractional slider value.
            listOf(1f, 3f, 5f, 10f).forEach { preset ->
                Button(
                    onClick = { duration = preset },
                    enabled = !isRunning
                ) {
                    Text("${preset.toInt()} min")
                }
            }

        }

        Spacer(modifier = Modifier.height(12.dp))

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = playSound,
                onCheckedChange = { playSound = it },
                enabled = !isRunning
            )
            Text(stringResource(R.string.play_sound))
        }



        Spacer(modifier = Modifier.height(24.dp))

        if (!isRunning) {

            Text(stringResource(R.string.choose_mode))
            // The sound starts first, then the run is flagged and the worker stored. The onStop
            // lambda runs on the worker thread, either when the time is up or after an interrupt.
            Button(onClick = {
                if (playSound) player?.start()
                isRunning = true
                vibrationThread = startStandardVibration(vibrator, duration) {
                    isRunning = false
                    player?.pause(); player?.seekTo(0)
                }
            }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.standard)) }

            // Same flow as the standard button; only the pattern function differs.
            Button(onClick = {
                if (playSound) player?.start()
                isRunning = true
                vibrationThread = startContinuousVibration(vibrator, duration) {
                    isRunning = false
                    player?.pause(); player?.seekTo(0)
                }
            }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.continuous)) }


            Button(onClick = {
                if (playSound) player?.start()
                isRunning = true
                vibrationThread = startBurstVibration(vibrator, duration) {
                    isRunning = false
                    player?.pause(); player?.seekTo(0)
                }
            }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.burst)) }

            Button(onClick = {
                if (playSound) player?.start()
                isRunning = true
                vibrationThread = startAmplitudeModulatedVibration(vibrator, duration) {
                    isRunning = false
                    player?.pause(); player?.seekTo(0)
                }
            }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.modulated)) }
        } else {
            Spacer(Modifier.height(24.dp))
            // cancel cuts off the current one-shot at once, since the worker only notices the
            // interrupt at its next sleep or loop check. The interrupted worker then still runs
            // its onStop, which clears isRunning and pauses and rewinds the player a second time.
            Button(onClick = {
                isRunning = false
                vibrator.cancel()
                vibrationThread?.interrupt()
                vibrationThread = null
                player?.pause()
                player?.seekTo(0)
            }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.stop)) }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            Image(
                painter = painterResource(id = R.drawable.ear_diagram),
                contentDescription = stringResource(R.string.image_desc),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp),
                contentScale = ContentScale.Fit
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Inserts a line break before each numbered step so the string resource renders as
            // separate lines.
            Text(
                text = stringResource(R.string.instructions)
                    .replace("1.", "\n1.")
                    .replace("2.", "\n2.")
                    .replace("3.", "\n3."),
                style = MaterialTheme.typography.bodyMedium)
        }
    }
}

// A duration of 0 minutes runs until interrupted
fun startStandardVibration(vibrator: Vibrator, minutes: Float, onStop: () -> Unit): Thread {
    // Converts minutes to milliseconds; 5 minutes gives 300 000 ms.
    val durationMillis = (minutes * 60 * 1000).toLong()
    val thread = Thread(Runnable {
        val startTime = System.currentTimeMillis()
        try {
            // Thread.interrupted() clears the flag as it reads it. Elapsed time is checked only at
            // the start of each cycle, so a session can run up to one cycle past its length.
            while (!Thread.interrupted() && (System.currentTimeMillis() - startTime < durationMillis || minutes == 0f)) {
                // vibrate returns without waiting for the pulse. The 1500 ms sleep therefore
                // covers the 500 ms pulse plus a 1 s gap.
                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.MAX_AMPLITUDE))
                Thread.sleep(1500)
            }
        } catch (_: InterruptedException) {}
        onStop()
    })
    thread.start()
    return thread
}

fun startContinuousVibration(vibrator: Vibrator, minutes: Float, onStop: () -> Unit): Thread {
    val durationMillis = (minutes * 60 * 1000).toLong()
    val thread = Thread(Runnable {
        val startTime = System.currentTimeMillis()
        try {
            while (!Thread.interrupted() && (System.currentTimeMillis() - startTime < durationMillis || minutes == 0f)) {
                // A 10 s pulse followed by a 10 s sleep, so the pulses follow back to back with no
                // intended gap.
                vibrator.vibrate(VibrationEffect.createOneShot(10000, VibrationEffect.MAX_AMPLITUDE))
                Thread.sleep(10000)
            }
        } catch (_: InterruptedException) {}
        onStop()
    })
    thread.start()
    return thread
}

fun startBurstVibration(vibrator: Vibrator, minutes: Float, onStop: () -> Unit): Thread {
    val durationMillis = (minutes * 60 * 1000).toLong()
    val thread = Thread(Runnable {
        val startTime = System.currentTimeMillis()
        try {
            while (!Thread.interrupted() && (System.currentTimeMillis() - startTime < durationMillis || minutes == 0f)) {
                // Three 100 ms pulses started 200 ms apart, then a 1.5 s rest. One cycle lasts 3 ×
                // 200 + 1500 = 2100 ms.
                for (i in 0 until 3) {
                    vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.MAX_AMPLITUDE))
                    Thread.sleep(200)
                }
                Thread.sleep(1500)
            }
        } catch (_: InterruptedException) {}
        onStop()
    })
    thread.start()
    return thread
}

fun startAmplitudeModulatedVibration(vibrator: Vibrator, minutes: Float, onStop: () -> Unit): Thread {
    val durationMillis = (minutes * 60 * 1000).toLong()
    val thread = Thread(Runnable {
        val startTime = System.currentTimeMillis()
        try {
            while (!Thread.interrupted() && (System.currentTimeMillis() - startTime < durationMillis || minutes == 0f)) {
                // MAX_AMPLITUDE is 255, so the ramp up plays 50, 70, … 250 (11 steps) and the ramp
                // down plays 255, 235, … 55 (11 steps). Every value stays within createOneShot's
                // 1–255 amplitude range.
                for (i in 50..VibrationEffect.MAX_AMPLITUDE step 20) {
                    vibrator.vibrate(VibrationEffect.createOneShot(100, i))
                    Thread.sleep(150)
                }
                for (i in VibrationEffect.MAX_AMPLITUDE downTo 50 step 20) {
                    vibrator.vibrate(VibrationEffect.createOneShot(100, i))
                    Thread.sleep(150)
                }
                // At 150 ms per step, one cycle lasts 11 × 150 + 11 × 150 + 1000 = 4300 ms.
                Thread.sleep(1000)
            }
        } catch (_: InterruptedException) {}
        onStop()
    })
    thread.start()
    return thread
}
