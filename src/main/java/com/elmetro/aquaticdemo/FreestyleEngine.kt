/*
 * Turns a stream of cumulative yaw, pitch and roll travel readings in degrees into scored tricks.
 * Each update diffs the readings against the previous call. A two-state machine starts recording
 * on a large jump, sums the per-axis steps and ends the gesture after a quiet spell or a time cap.
 * finishGesture then asks classifyGesture, which uses tolerantTurns to round degrees to whole
 * turns, and scores the result with a combo multiplier that stays alive only while successes come
 * within 10 seconds of each other. Every update returns an immutable Snapshot, and reset clears
 * all state and sets a new baseline.
 */
package com.elmetro.aquaticdemo

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign

/** Reconnaît des figures à partir des rotations cumulées sur les trois axes. */
class FreestyleEngine {
    /**
     * IDLE waits for a start jump; RECORDING sums rotation until the gesture ends.
     */
    enum class GestureState { IDLE, RECORDING }

    /**
     * classifyGesture fills points with the base value, while the copies kept in recent carry the
     * multiplied points; direction is set only for corkscrew and rodeo, and the other tricks put
     * it in name.
     */
    data class TrickResult(
        val id: String,
        val name: String,
        val points: Int,
        val rawDegrees: Int,
        val direction: String = ""
    )

    /**
     * acceptedUntil and rejectedUntil are absolute times on the same clock as the now passed to
     * update, so a reader compares them with its own time.
     */
    data class Snapshot(
        val totalScore: Int = 0,
        val multiplier: Int = 1,
        val lastTrick: String = "",
        val lastTrickPoints: Int = 0,
        val trickCount: Int = 0,
        val gestureState: GestureState = GestureState.IDLE,
        val dominantLabel: String = "",
        val candidateLabel: String = "",
        val gestureProgress: Float = 0f,
        val recentTricks: List<TrickResult> = emptyList(),
        val comboTimeLeftMs: Long = 0L,
        val acceptedUntil: Long = 0L,
        val rejectedUntil: Long = 0L,
        val rejectedReason: String = ""
    )

    /**
     * Previous raw readings; deltas are taken against them, so callers must pass running totals,
     * not per-frame steps.
     */
    private var lastYawTravel = 0f
    private var lastPitchTravel = 0f
    private var lastRollTravel = 0f
    /**
     * Stays false until the first reset, so the first update adopts its own readings as the
     * baseline and sees zero deltas.
     */
    private var initialized = false

    private var gestureState = GestureState.IDLE
    private var gestureStartedAt = 0L
    private var lastMotionAt = 0L
    /**
     * No gesture can start before this time; finishGesture sets it 500 ms ahead.
     */
    private var refractoryUntil = 0L
    /**
     * Signed sums, so motion back and forth on one axis cancels out.
     */
    private var gestureYaw = 0f
    private var gesturePitch = 0f
    private var gestureRoll = 0f

    private var totalScore = 0
    private var multiplier = 1
    private var trickCount = 0
    private var lastTrick = ""
    private var lastTrickPoints = 0
    /**
     * Zero means no trick yet; both combo checks require it to be positive.
     */
    private var lastSuccessfulTrickAt = 0L
    private var acceptedUntil = 0L
    private var rejectedUntil = 0L
    private var rejectedReason = ""
    /**
     * Newest first, trimmed to four entries in finishGesture.
     */
    private val recent = ArrayDeque<TrickResult>()

    // Seuils de détection en degrés, durées en millisecondes.
    private val startDeltaDeg = 5.5f
    /**
     * Steps smaller than this are left out of the sums. Steps from quietDeltaDeg up to this value
     * still count as motion, which keeps a gesture open.
     */
    private val motionDeltaDeg = 2.0f
    private val quietDeltaDeg = 1.35f
    private val quietToFinishMs = 520L
    private val minimumGestureMs = 300L
    private val maximumGestureMs = 7000L
    private val comboWindowMs = 10_000L
    private val refractoryMs = 500L

    /**
     * Takes the given readings as the baseline, so the next update computes deltas from them;
     * score, combo and history are cleared too.
     */
    fun reset(
        yawTravel: Float = 0f,
        pitchTravel: Float = 0f,
        rollTravel: Float = 0f
    ) {
        initialized = true
        lastYawTravel = yawTravel
        lastPitchTravel = pitchTravel
        lastRollTravel = rollTravel

        gestureState = GestureState.IDLE
        gestureStartedAt = 0L
        lastMotionAt = 0L
        gestureYaw = 0f
        gesturePitch = 0f
        gestureRoll = 0f
        refractoryUntil = 0L

        totalScore = 0
        multiplier = 1
        trickCount = 0
        lastTrick = ""
        lastTrickPoints = 0
        lastSuccessfulTrickAt = 0L
        acceptedUntil = 0L
        rejectedUntil = 0L
        rejectedReason = ""
        recent.clear()
    }

    fun update(
        yawTravel: Float,
        pitchTravel: Float,
        rollTravel: Float,
        now: Long = System.currentTimeMillis()
    ): Snapshot {
        // On the first call the deltas below become zero.
        if (!initialized) reset(yawTravel, pitchTravel, rollTravel)

        val deltaYaw = yawTravel - lastYawTravel
        val deltaPitch = pitchTravel - lastPitchTravel
        val deltaRoll = rollTravel - lastRollTravel
        lastYawTravel = yawTravel
        lastPitchTravel = pitchTravel
        lastRollTravel = rollTravel

        // The largest single-axis step, used both to start a gesture and to keep it alive.
        val instantaneousDominant = max(
            abs(deltaYaw),
            max(abs(deltaPitch), abs(deltaRoll))
        )

        when (gestureState) {
            GestureState.IDLE -> {
                // A 6° step on any axis after the refractory time starts recording; a 5° step does
                // not.
                if (now >= refractoryUntil && instantaneousDominant >= startDeltaDeg) {
                    gestureState = GestureState.RECORDING
                    gestureStartedAt = now
                    lastMotionAt = now
                    gestureYaw = 0f
                    gesturePitch = 0f
                    gestureRoll = 0f

                    // Capture immédiate du premier mouvement : on ne l'attend pas après le seuil.
                    if (abs(deltaYaw) >= motionDeltaDeg) gestureYaw += deltaYaw
                    if (abs(deltaPitch) >= motionDeltaDeg) gesturePitch += deltaPitch
                    if (abs(deltaRoll) >= motionDeltaDeg) gestureRoll += deltaRoll
                }
            }

            GestureState.RECORDING -> {
                // A 1.5° step refreshes lastMotionAt below but adds nothing here.
                if (abs(deltaYaw) >= motionDeltaDeg) gestureYaw += deltaYaw
                if (abs(deltaPitch) >= motionDeltaDeg) gesturePitch += deltaPitch
                if (abs(deltaRoll) >= motionDeltaDeg) gestureRoll += deltaRoll

                if (instantaneousDominant >= quietDeltaDeg) {
                    lastMotionAt = now
                }

                val duration = now - gestureStartedAt
                val quiet = now - lastMotionAt
                // Example: a jerk at t=0 followed by stillness gives quiet=520 and duration=520 at
                // t=520, which finishes the gesture. Continuous motion is cut off at 7000 ms.
                val shouldFinish = (quiet >= quietToFinishMs && duration >= minimumGestureMs) ||
                    duration >= maximumGestureMs
                if (shouldFinish) finishGesture(now)
            }
        }

        // Runs in both states, so the multiplier shown in snapshots decays to 1 once 10 s pass
        // without a success.
        if (lastSuccessfulTrickAt > 0L && now - lastSuccessfulTrickAt > comboWindowMs) {
            multiplier = 1
        }

        return snapshot(now)
    }

    private fun finishGesture(now: Long) {
        val trick = classifyGesture(gestureYaw, gesturePitch, gestureRoll)
        if (trick != null) {
            // Example: the multiplier is 2 and the next trick lands 4 s after the last one, so it
            // becomes 3, with a cap of 6; a first trick or a late one resets it to 1.
            multiplier = if (
                lastSuccessfulTrickAt > 0L &&
                now - lastSuccessfulTrickAt <= comboWindowMs
            ) {
                (multiplier + 1).coerceAtMost(6)
            } else {
                1
            }

            // Example: a 720° loop with base 1400 at multiplier 3 earns 4200.
            val pointsEarned = trick.points * multiplier
            totalScore += pointsEarned
            trickCount += 1
            lastTrick = trick.name
            lastTrickPoints = pointsEarned
            lastSuccessfulTrickAt = now
            // A success shows for 1.2 s and clears any pending rejection.
            acceptedUntil = now + 1_200L
            rejectedUntil = 0L
            recent.addFirst(trick.copy(points = pointsEarned))
            while (recent.size > 4) recent.removeLast()
        } else {
            // Only gestures whose largest axis reached 120° are flagged; smaller unrecognised ones
            // are dropped silently.
            val ambiguousAmount = max(abs(gestureYaw), max(abs(gesturePitch), abs(gestureRoll)))
            if (ambiguousAmount >= 120f) {
                rejectedReason = "MOUVEMENT NON RECONNU"
                rejectedUntil = now + 900L
            }
        }

        // Whatever the outcome, the state returns to idle, the sums are cleared and the refractory
        // pause begins.
        gestureState = GestureState.IDLE
        gestureYaw = 0f
        gesturePitch = 0f
        gestureRoll = 0f
        refractoryUntil = now + refractoryMs
    }

    /**
     * Combined tricks are tested before single-axis ones, so a gesture that passes the corkscrew
     * or rodeo test never scores as a spin, loop or roll, even when turns come back null.
     */
    private fun classifyGesture(yaw: Float, pitch: Float, roll: Float): TrickResult? {
        val absYaw = abs(yaw)
        val absPitch = abs(pitch)
        val absRoll = abs(roll)
        // This is the largest axis, not a sum.
        val total = max(absYaw, max(absPitch, absRoll))
        if (total < 125f) return null

        // Yaw must beat both other axes by 20%, pitch and roll by 16%. Example: yaw 400 with pitch
        // 340 needs yaw ≥ 408, so no axis dominates.
        val dominantRotation = when {
            absYaw >= absPitch * 1.20f && absYaw >= absRoll * 1.20f -> "horizontal"
            absPitch >= absYaw * 1.16f && absPitch >= absRoll * 1.16f -> "vertical"
            absRoll >= absYaw * 1.16f && absRoll >= absPitch * 1.16f -> "roll"
            else -> null
        }

        // Rotation horizontale + vrille = tire-bouchon. Le sens vient de la rotation horizontale.
        val corkscrewScore = min(absYaw, absRoll)
        // Example: yaw 380, roll 300, pitch 200 gives a score of 300, and 200 ≤ 273.6, so this is
        // a one-turn corkscrew worth 950. A score from 235 to 269 returns null below.
        if (corkscrewScore >= 235f && absPitch <= max(absYaw, absRoll) * 0.72f) {
            tolerantTurns(corkscrewScore)?.let { turns ->
                val value = turns * 360
                return TrickResult(
                    id = "corkscrew_$value",
                    name = "$value° TIRE-BOUCHON",
                    points = turns * 950,
                    rawDegrees = corkscrewScore.roundToInt(),
                    direction = if (sign(yaw) < 0f) "GAUCHE" else "DROITE"
                )
            }
            return null
        }

        // Tangage + roulis, sans rotation horizontale dominante : rodéo avant/arrière.
        val rodeoScore = min(absPitch, absRoll)
        // The direction comes from the sign of pitch, and a pitch of zero counts as AVANT.
        if (rodeoScore >= 235f && absYaw <= max(absPitch, absRoll) * 0.72f) {
            tolerantTurns(rodeoScore)?.let { turns ->
                val value = turns * 360
                return TrickResult(
                    id = "rodeo_$value",
                    name = "$value° RODÉO",
                    points = turns * 1_100,
                    rawDegrees = rodeoScore.roundToInt(),
                    direction = if (sign(pitch) < 0f) "ARRIÈRE" else "AVANT"
                )
            }
            return null
        }

        when (dominantRotation) {
            "horizontal" -> {
                // Yaw above 250 and below 270 matches neither this range nor tolerantTurns, so it
                // yields no trick.
                if (absYaw in 125f..250f) {
                    return TrickResult(
                        id = "spin_180",
                        name = "180° ROTATION ${directionWord(yaw, "GAUCHE", "DROITE")}",
                        points = 180,
                        rawDegrees = absYaw.roundToInt(),
                        direction = ""
                    )
                }
                tolerantTurns(absYaw)?.let { turns ->
                    val value = turns * 360
                    return TrickResult(
                        id = "spin_$value",
                        name = "$value° ROTATION ${directionWord(yaw, "GAUCHE", "DROITE")}",
                        points = turns * 500,
                        rawDegrees = absYaw.roundToInt(),
                        direction = ""
                    )
                }
            }

            "vertical" -> {
                tolerantTurns(absPitch)?.let { turns ->
                    val value = turns * 360
                    return TrickResult(
                        id = "loop_$value",
                        name = "$value° LOOPING ${directionWord(pitch, "ARRIÈRE", "AVANT")}",
                        points = turns * 700,
                        rawDegrees = absPitch.roundToInt(),
                        direction = ""
                    )
                }
            }

            "roll" -> {
                tolerantTurns(absRoll)?.let { turns ->
                    val value = turns * 360
                    return TrickResult(
                        id = "roll_$value",
                        name = "$value° VRILLE ${directionWord(roll, "GAUCHE", "DROITE")}",
                        points = turns * 650,
                        rawDegrees = absRoll.roundToInt(),
                        direction = ""
                    )
                }
            }
        }

        // Reached when no axis dominates or the dominant axis is under 270°.
        return null
    }

    /**
     * Every value of at least 270 maps to a count. Values in the gaps round down, so 600 gives 1
     * and 900 gives 2, and anything over 1560 gives 4.
     */
    private fun tolerantTurns(degrees: Float): Int? {
        if (degrees < 270f) return null
        return when (degrees) {
            in 270f..470f -> 1
            in 610f..830f -> 2
            in 940f..1190f -> 3
            in 1280f..1560f -> 4
            else -> {
                // Tolère les tentatives légèrement au-dessus ou en dessous d'un tour complet.
                when {
                    degrees in 470f..<610f -> 1
                    degrees in 830f..<940f -> 2
                    degrees in 1190f..<1280f -> 3
                    degrees > 1560f -> 4
                    else -> null
                }
            }
        }
    }

    /**
     * Zero counts as positive.
     */
    private fun directionWord(value: Float, negative: String, positive: String): String {
        return if (sign(value) < 0f) negative else positive
    }

    private fun snapshot(now: Long): Snapshot {
        val gestureAmount = max(abs(gestureYaw), max(abs(gesturePitch), abs(gestureRoll)))
        val dominant = if (gestureState != GestureState.RECORDING) {
            ""
        } else {
            // Matches the largest magnitude against each axis by equality, so a tie goes to yaw
            // first; under 70° the label stays generic.
            when (gestureAmount) {
                abs(gestureYaw) -> if (abs(gestureYaw) >= 70f) "ROTATION" else "MOUVEMENT"
                abs(gesturePitch) -> if (abs(gesturePitch) >= 70f) "LOOPING" else "MOUVEMENT"
                abs(gestureRoll) -> if (abs(gestureRoll) >= 70f) "VRILLE" else "MOUVEMENT"
                else -> "MOUVEMENT"
            }
        }
        val candidate = if (gestureState != GestureState.RECORDING) {
            ""
        } else {
            // These thresholds line up with the band edges in tolerantTurns.
            when {
                gestureAmount < 120f -> "ANALYSE DU MOUVEMENT"
                gestureAmount < 270f -> "FIGURE EN COURS"
                gestureAmount < 610f -> "≈ 360°"
                gestureAmount < 940f -> "≈ 720°"
                gestureAmount < 1280f -> "≈ 1080°"
                else -> "≈ 1440°"
            }
        }
        // Progress runs toward the next band edge. Example: 400° gives 400/610 ≈ 0.66.
        val expectedTurn = when {
            gestureAmount < 270f -> 270f
            gestureAmount < 610f -> 610f
            gestureAmount < 940f -> 940f
            gestureAmount < 1280f -> 1280f
            else -> 1560f
        }
        return Snapshot(
            totalScore = totalScore,
            multiplier = multiplier,
            lastTrick = lastTrick,
            lastTrickPoints = lastTrickPoints,
            trickCount = trickCount,
            gestureState = gestureState,
            dominantLabel = dominant,
            candidateLabel = candidate,
            gestureProgress = if (gestureState == GestureState.RECORDING) {
                (gestureAmount / expectedTurn).coerceIn(0f, 1f)
            } else {
                0f
            },
            recentTricks = recent.toList(),
            comboTimeLeftMs = if (lastSuccessfulTrickAt > 0L) {
                (comboWindowMs - (now - lastSuccessfulTrickAt)).coerceAtLeast(0L)
            } else {
                0L
            },
            acceptedUntil = acceptedUntil,
            rejectedUntil = rejectedUntil,
            rejectedReason = rejectedReason
        )
    }
}
