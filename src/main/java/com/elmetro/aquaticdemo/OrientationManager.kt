/*
 * Turns device rotation and gyroscope readings into yaw, pitch and roll angles measured from a
 * pose the user calibrates, plus separate gyroscope travel totals, and sends both through one
 * callback. Rotation-vector events are remapped to the current screen orientation, expressed in
 * the calibrated frame and eased toward their target angles. Gyroscope events have their axes
 * swapped for the display rotation, then are low-pass filtered, dead-zoned and integrated. Callers
 * call start(), wait for a rotation sample and then call calibrate(). Until then, rotation events
 * report zeros and gyroscope events only record their timestamps.
 */
package com.elmetro.aquaticdemo

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import android.view.WindowManager
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * The callback receives the eased relative angles, the integrated gyroscope totals in degrees and
 * a flag that is true once a rotation sample has arrived; it runs on whatever thread delivers the
 * sensor events.
 */
class OrientationManager(
    context: Context,
    private val onOrientationChanged: (
        yawDeg: Float,
        pitchDeg: Float,
        rollDeg: Float,
        cumulativeYawDeg: Float,
        cumulativePitchDeg: Float,
        cumulativeRollDeg: Float,
        hasData: Boolean,
    ) -> Unit,
) : SensorEventListener {

    private val appContext = context.applicationContext
    private val sensorManager = appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val windowManager = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * Uses the game rotation vector, which ignores the magnetometer, and falls back to the plain
     * rotation vector; either sensor may be null, in which case start() simply skips it.
     */
    private val rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
        ?: sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private val gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)

    /**
     * Both matrices are row-major 3x3, so column j of a matrix sits at indices j, j+3 and j+6.
     */
    private val rawRotation = FloatArray(9)
    private val displayRotationMatrix = FloatArray(9)
    /**
     * Holds a copy of the screen-remapped matrix taken at calibrate(); while it is null, no
     * relative angles are computed and no gyroscope motion is integrated.
     */
    private var calibrationRotation: FloatArray? = null
    private var sensorReady = false

    private var displayedYaw = 0f
    private var displayedPitch = 0f
    private var displayedRoll = 0f
    private var firstRelativeSample = true

    private var cumulativeYaw = 0f
    private var cumulativePitch = 0f
    private var cumulativeRoll = 0f
    private var lastGyroTimestampNs = 0L
    private var filteredYawRate = 0f
    private var filteredPitchRate = 0f
    private var filteredRollRate = 0f

    /**
     * Each rotation sample moves the displayed angle 30% of the way to its target, so a displayed
     * value of 10 with a target of 20 becomes 13.
     */
    private val smoothing = 0.30f
    /**
     * Filtered gyroscope rates below 0.12 rad/s are not integrated, which keeps sensor drift out
     * of the totals while the device is still.
     */
    private val gyroDeadZone = 0.12f

    fun start() {
        sensorReady = false
        // Starting always clears calibration, so calibrate() must be called again after every
        // start().
        calibrationRotation = null
        firstRelativeSample = true
        resetTravel()
        rotationSensor?.let { sensor ->
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)
        }
        gyroscopeSensor?.let { sensor ->
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    fun stop() {
        sensorManager.unregisterListener(this)
    }

    fun calibrate() {
        if (!sensorReady) return
        // The snapshot is a copy because displayRotationMatrix is overwritten in place on every
        // rotation event.
        calibrationRotation = displayRotationMatrix.copyOf()
        displayedYaw = 0f
        displayedPitch = 0f
        displayedRoll = 0f
        firstRelativeSample = true
        resetTravel()
        onOrientationChanged(0f, 0f, 0f, 0f, 0f, 0f, true)
    }

    fun clearCalibration() {
        calibrationRotation = null
        firstRelativeSample = true
        // The displayed angles are not reset here; once calibration is null, rotation events
        // report zeros until calibrate() is called.
        resetTravel()
    }

    private fun resetTravel() {
        cumulativeYaw = 0f
        cumulativePitch = 0f
        cumulativeRoll = 0f
        // A zero timestamp tells handleGyroscope to treat its next event as the baseline only.
        lastGyroTimestampNs = 0L
        filteredYawRate = 0f
        filteredPitchRate = 0f
        filteredRollRate = 0f
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_GYROSCOPE) {
            handleGyroscope(event)
            return
        }

        if (event.sensor.type != Sensor.TYPE_GAME_ROTATION_VECTOR &&
            event.sensor.type != Sensor.TYPE_ROTATION_VECTOR
        ) {
            return
        }

        SensorManager.getRotationMatrixFromVector(rawRotation, event.values)
        // Remapping makes the forward and up vectors follow the screen as it is currently shown
        // rather than the device's natural axes.
        remapToCurrentDisplay(rawRotation, displayRotationMatrix)
        sensorReady = true

        val calibration = calibrationRotation
        if (calibration == null) {
            onOrientationChanged(0f, 0f, 0f, 0f, 0f, 0f, true)
            return
        }

        // Column 2 is the device Z axis in world coordinates, so negating it gives the direction
        // the back of the screen faces; column 1 is screen up.
        val forwardX = -displayRotationMatrix[2]
        val forwardY = -displayRotationMatrix[5]
        val forwardZ = -displayRotationMatrix[8]

        val upX = displayRotationMatrix[1]
        val upY = displayRotationMatrix[4]
        val upZ = displayRotationMatrix[7]

        // Multiplying by the transposed calibration matrix expresses the vector in the calibrated
        // frame, so right after calibrating, forward is (0, 0, -1) and all three angles are 0.
        val relativeForwardX =
            calibration[0] * forwardX + calibration[3] * forwardY + calibration[6] * forwardZ
        val relativeForwardY =
            calibration[1] * forwardX + calibration[4] * forwardY + calibration[7] * forwardZ
        val relativeForwardZ =
            calibration[2] * forwardX + calibration[5] * forwardY + calibration[8] * forwardZ

        // For example, a relative forward vector of (1, 0, 0) gives atan2(1, 0), which is a yaw of
        // 90 degrees.
        val targetYaw = radiansToDegrees(atan2(relativeForwardX, -relativeForwardZ))
        // Pitch comes from the height of forward over its horizontal length, so it stays within
        // -90 to 90 degrees and needs no wrapping.
        val targetPitch = radiansToDegrees(
            atan2(
                relativeForwardY,
                sqrt(relativeForwardX * relativeForwardX + relativeForwardZ * relativeForwardZ),
            ),
        )

        val relativeUpX = calibration[0] * upX + calibration[3] * upY + calibration[6] * upZ
        val relativeUpY = calibration[1] * upX + calibration[4] * upY + calibration[7] * upZ
        val relativeUpZ = calibration[2] * upX + calibration[5] * upY + calibration[8] * upZ
        val targetRoll = computeRoll(
            relativeForwardX,
            relativeForwardY,
            relativeForwardZ,
            relativeUpX,
            relativeUpY,
            relativeUpZ,
        )

        // The first sample snaps to its target so the display does not ease in from zero.
        if (firstRelativeSample) {
            displayedYaw = targetYaw
            displayedPitch = targetPitch
            displayedRoll = targetRoll
            firstRelativeSample = false
        } else {
            // Normalising the delta makes easing take the short way around: displayed 170 and
            // target -170 give a delta of 20, so the new value is 176 rather than 68.
            val yawDelta = normalizeAngle(targetYaw - displayedYaw)
            displayedYaw = normalizeAngle(displayedYaw + yawDelta * smoothing)
            displayedPitch += (targetPitch - displayedPitch) * smoothing
            val rollDelta = normalizeAngle(targetRoll - displayedRoll)
            displayedRoll = normalizeAngle(displayedRoll + rollDelta * smoothing)
        }

        onOrientationChanged(
            displayedYaw,
            displayedPitch,
            displayedRoll,
            cumulativeYaw,
            cumulativePitch,
            cumulativeRoll,
            true,
        )
    }

    private fun handleGyroscope(event: SensorEvent) {
        if (calibrationRotation == null) {
            lastGyroTimestampNs = event.timestamp
            return
        }

        // After a reset, the first event only sets the baseline, because there is no interval to
        // integrate yet.
        if (lastGyroTimestampNs == 0L) {
            lastGyroTimestampNs = event.timestamp
            return
        }

        // The step is clamped to [0, 0.05] s, so a long gap adds at most 50 ms of rotation and a
        // backwards timestamp adds none.
        val deltaSeconds = ((event.timestamp - lastGyroTimestampNs).toFloat() / 1_000_000_000f)
            .coerceIn(0f, 0.05f)
        lastGyroTimestampNs = event.timestamp
        if (deltaSeconds <= 0f) return

        var yawRate = event.values[0]
        var pitchRate = event.values[1]
        val rollRate = event.values[2]

        // Picks which gyroscope axis feeds yaw and pitch for each display rotation; the roll rate
        // is always taken unchanged from the Z axis.
        when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> {
                yawRate = -yawRate
            }
            Surface.ROTATION_180 -> {
                val oldYaw = yawRate
                yawRate = -pitchRate
                pitchRate = -oldYaw
            }
            Surface.ROTATION_270 -> {
                pitchRate = -pitchRate
            }
            else -> {
                val oldYaw = yawRate
                yawRate = pitchRate
                pitchRate = oldYaw
            }
        }

        // Each rate moves 28% of the way toward the new reading per event.
        filteredYawRate += (yawRate - filteredYawRate) * 0.28f
        filteredPitchRate += (pitchRate - filteredPitchRate) * 0.28f
        filteredRollRate += (rollRate - filteredRollRate) * 0.28f

        // 57.295776 converts rad/s * s into degrees
        if (abs(filteredYawRate) >= gyroDeadZone) cumulativeYaw += filteredYawRate * deltaSeconds * 57.295776f
        // For example, a filtered rate of 0.5 rad/s over 0.02 s adds about 0.57 degrees, while
        // 0.10 rad/s adds nothing.
        if (abs(filteredPitchRate) >= gyroDeadZone) cumulativePitch += filteredPitchRate * deltaSeconds * 57.295776f
        if (abs(filteredRollRate) >= gyroDeadZone) cumulativeRoll += filteredRollRate * deltaSeconds * 57.295776f

        onOrientationChanged(
            displayedYaw,
            displayedPitch,
            displayedRoll,
            cumulativeYaw,
            cumulativePitch,
            cumulativeRoll,
            sensorReady,
        )
    }

    private fun remapToCurrentDisplay(input: FloatArray, output: FloatArray) {
        val rotation = windowManager.defaultDisplay.rotation
        // Display rotations not listed here fall back to the identity mapping used for ROTATION_0.
        val coordinateMap = when (rotation) {
            Surface.ROTATION_0 -> SensorManager.AXIS_X to SensorManager.AXIS_Y
            Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
            Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
            Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
            else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
        }
        SensorManager.remapCoordinateSystem(input, coordinateMap.first, coordinateMap.second, output)
    }

    private fun computeRoll(
        forwardX: Float,
        forwardY: Float,
        forwardZ: Float,
        upX: Float,
        upY: Float,
        upZ: Float,
    ): Float {
        val forwardLength = sqrt(forwardX * forwardX + forwardY * forwardY + forwardZ * forwardZ)
        // When forward has no usable length, or points almost straight up or down, the previous
        // roll is kept because the right axis cannot be defined.
        if (forwardLength < 0.0001f) return displayedRoll

        val normalizedForwardX = forwardX / forwardLength
        val normalizedForwardY = forwardY / forwardLength
        val normalizedForwardZ = forwardZ / forwardLength

        // Horizontal right axis: forward crossed with world up (0, 1, 0)
        val horizontalRightX = -normalizedForwardZ
        val horizontalRightLength = sqrt(
            horizontalRightX * horizontalRightX +
                0f +
                normalizedForwardX * normalizedForwardX,
        )

        // The horizontal length equals the cosine of pitch, so this triggers beyond roughly 88.9
        // degrees of pitch.
        if (horizontalRightLength < 0.02f) return displayedRoll

        val normalizedHorizontalRightX = horizontalRightX / horizontalRightLength
        val normalizedHorizontalRightY = 0f / horizontalRightLength
        val normalizedHorizontalRightZ = normalizedForwardX / horizontalRightLength

        // The sine of roll is up projected onto the horizontal right axis.
        val sinRoll = normalizedHorizontalRightX * upX +
            normalizedHorizontalRightY * upY +
            normalizedHorizontalRightZ * upZ

        // The cosine of roll is up dotted with right crossed with forward; at calibration, right
        // (1, 0, 0) and forward (0, 0, -1) give (0, 1, 0), so with up (0, 1, 0) the roll is
        // atan2(0, 1), which is 0.
        val cosRoll = upX *
            (normalizedHorizontalRightY * normalizedForwardZ - normalizedHorizontalRightZ * normalizedForwardY) +
            upY *
            (normalizedHorizontalRightZ * normalizedForwardX - normalizedForwardZ * normalizedHorizontalRightX) +
            upZ *
            (normalizedForwardY * normalizedHorizontalRightX - normalizedForwardX * normalizedHorizontalRightY)

        return radiansToDegrees(atan2(sinRoll, cosRoll))
    }

    /**
     * Wraps into [-180, 180] by whole turns, so 200 becomes -160 and -540 becomes -180.
     */
    private fun normalizeAngle(value: Float): Float {
        var result = value
        while (result > 180f) result -= 360f
        while (result < -180f) result += 360f
        return result
    }

    private fun radiansToDegrees(value: Float): Float = value * 180f / PI.toFloat()

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
