package com.elmetro.aquaticdemo

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.google.ar.core.Anchor
import com.google.ar.core.Pose

// State readers and writers for the course screen, and a routine that resets all of its state.

private fun getStepIndex(state: MutableIntState): Int = state.intValue

private fun getSubStepIndex(state: MutableIntState): Int = state.intValue

private fun isScanning(state: MutableState<Boolean>): Boolean = state.value
private fun setScanning(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getStatusText(state: MutableState<String>): String = state.value

private fun getHitCount(state: MutableIntState): Int = state.intValue

private fun getMissCount(state: MutableIntState): Int = state.intValue

private fun getRound(state: MutableIntState): Int = state.intValue

private fun getLevel(state: MutableIntState): Int = state.intValue

private fun getStartTime(state: MutableLongState): Long = state.longValue

private fun getElapsedMillis(state: MutableLongState): Long = state.longValue

private fun isPaused(state: MutableState<Boolean>): Boolean = state.value
private fun setPaused(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getAnchor(state: MutableState<Anchor?>): Anchor? = state.value

private fun getProjection(state: MutableState<Projection>): Projection = state.value

private fun isReady(state: MutableState<Boolean>): Boolean = state.value
private fun setReady(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isActive(state: MutableState<Boolean>): Boolean = state.value
private fun setActive(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getAttempts(state: MutableIntState): Int = state.intValue

private fun getAccentColor(state: MutableState<Color>): Color = state.value
private fun setAccentColor(state: MutableState<Color>, value: Color) { state.value = value }

private fun getHint(state: MutableState<String>): String = state.value

private fun getScale(state: MutableFloatState): Float = state.floatValue

private fun getAlpha(state: MutableFloatState): Float = state.floatValue

private fun getLastTick(state: MutableLongState): Long = state.longValue

private fun getDeadline(state: MutableLongState): Long = state.longValue

private fun isVisible(state: MutableState<Boolean>): Boolean = state.value
private fun setVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getTitle(state: MutableState<String>): String = state.value

private fun getSubtitle(state: MutableState<String?>): String? = state.value

private fun getTimeoutMillis(state: MutableLongState): Long = state.longValue

private fun getNextEventTime(state: MutableLongState): Long = state.longValue

private fun getLastSampleTime(state: MutableLongState): Long = state.longValue

private fun getCurrentProjection(state: MutableState<Projection>): Projection = state.value

private fun getPose(state: MutableState<Pose?>): Pose? = state.value

private fun isLocked(state: MutableState<Boolean>): Boolean = state.value
private fun setLocked(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getThreshold(state: MutableFloatState): Float = state.floatValue

private fun getMessage(state: MutableState<String>): String = state.value

private fun getFrameTime(state: MutableLongState): Long = state.longValue

private fun getTargetPose(state: MutableState<Pose?>): Pose? = state.value

private fun getTilt(state: MutableFloatState): Float = state.floatValue

private fun getScanDots(state: MutableState<List<ScanDotProjection>>): List<ScanDotProjection> = state.value

private fun getWaypoints(state: MutableState<List<Pose>>): List<Pose> = state.value

// Detaches the current anchor and puts every piece of course state back to its starting value.
private fun resetCourseState(
    samples: IntArray,
    scanDots: MutableList<ScanDotProjection>,
    waypoints: MutableList<Pose>,
    anchor: MutableState<Anchor?>,
    projection: MutableState<Projection>,
    hitCount: MutableIntState,
    missCount: MutableIntState,
    round: MutableIntState,
    level: MutableIntState,
    ready: MutableState<Boolean>,
    active: MutableState<Boolean>,
    paused: MutableState<Boolean>,
    visible: MutableState<Boolean>,
    deadline: MutableLongState,
    title: MutableState<String>,
    subtitle: MutableState<String?>,
    timeoutMillis: MutableLongState,
    nextEventTime: MutableLongState,
    lastSampleTime: MutableLongState,
    currentProjection: MutableState<Projection>,
    pose: MutableState<Pose?>,
    locked: MutableState<Boolean>,
    threshold: MutableFloatState,
    message: MutableState<String>,
    frameTime: MutableLongState,
    targetPose: MutableState<Pose?>,
    tilt: MutableFloatState,
    scanDotsState: MutableState<List<ScanDotProjection>>,
    waypointsState: MutableState<List<Pose>>,
    startTime: MutableLongState,
    elapsedMillis: MutableLongState
) {
    // Detach can throw. The exception is swallowed so the rest of the reset still runs, and the
    // anchor reference is cleared on the next line either way.
    try {
        getAnchor(anchor)?.detach()
    } catch (e: Exception) {
    }
    // This is nulled even when the detach above failed, so no later read of this state returns the
    // old anchor.
    setAnchor(anchor, null)
    // Each projection state gets its own new Projection, so the two never share one instance after
    // a reset.
    setProjection(projection, Projection())
    setHitCount(hitCount, 0)
    setMissCount(missCount, 0)
    setRound(round, 0)
    // The level restarts at 1, while the round and the hit and miss counts restart at 0.
    setLevel(level, 1)
    setReady(ready, false)
    setActive(active, false)
    setPaused(paused, false)
    setVisible(visible, false)
    // The deadline is 350 ms after the reset, so a reset at 10_000 ms gives 10_350. It reads the
    // clock separately from the start time below, so the two can differ by a few milliseconds.
    setDeadline(deadline, System.currentTimeMillis() + 350)
    setTitle(title, "ANALYSE DE L’ESPACE…")
    setSubtitle(subtitle, null)
    setTimeoutMillis(timeoutMillis, 0)
    setNextEventTime(nextEventTime, 0)
    setLastSampleTime(lastSampleTime, 0)
    setCurrentProjection(currentProjection, Projection())
    setPose(pose, null)
    setLocked(locked, false)
    setThreshold(threshold, 0f)
    setMessage(message, "TOURNE LENTEMENT SUR TOI-MÊME")
    setFrameTime(frameTime, 0)
    setTargetPose(targetPose, null)
    setTilt(tilt, 0f)
    // This zeroes the samples in place and keeps the array's length.
    samples.fill(0)
    scanDots.clear()
    waypoints.clear()
    // Clearing the plain lists above does not assign the state values, so the state lists are
    // replaced with new empty lists as well.
    setScanDots(scanDotsState, emptyList())
    setWaypoints(waypointsState, emptyList())
    // The start time is taken after every other field is reset, and the elapsed time is zeroed
    // with it, so both measure from the same restart.
    setStartTime(startTime, System.currentTimeMillis())
    setElapsedMillis(elapsedMillis, 0)
}
