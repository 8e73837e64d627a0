package dev.quadafen.audio;

/**
 * Stereo position from block coordinates: distance gain plus pan.
 *
 * <p>Pure functions, so no Minecraft types.
 */
public final class Spatial {

    private Spatial() { }

    /** Floor for the far ear, so a direction never collapses to one speaker. */
    static final float FAR_EAR = 0.25f;

    /** Distance gain: full inside {@code near}, silent at {@code range}, quadratic between. */
    public static float falloff(double dist, double near, double range) {
        if (dist <= near) {
            return 1f;
        }
        // range <= near also guards the division below.
        if (dist >= range || range <= near) {
            return 0f;
        }
        // With near 4, range 20 and dist 12, t is 0.5 and the gain is 0.25.
        double t = (dist - near) / (range - near);
        return (float) ((1 - t) * (1 - t));
    }

    /**
     * -1 to 1 across the listener's right axis; 0 when the source is on top of the listener.
     * Horizontal axes only. Height does not steer a stereo image.
     */
    public static float pan(double dx, double dz, float yawDeg) {
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1e-6) {
            return 0f;
        }
        // Listener's right vector at this yaw. Yaw 0 faces +Z.
        double yaw = Math.toRadians(yawDeg);
        // At yaw 0 the right vector is (-1, 0), which is -X. At yaw 90 it is (0, -1).
        double rx = -Math.cos(yaw);
        double rz = -Math.sin(yaw);
        // The cosine between the source direction and the right vector, clamped against rounding.
        return (float) Math.max(-1, Math.min(1, (dx * rx + dz * rz) / len));
    }

    /**
     * Left and right gains, already carrying the gain. At full pan the far ear
     * keeps {@link #FAR_EAR} of the gain.
     */
    public static float[] ears(float gain, float pan, boolean stereo) {
        if (!stereo) {
            return new float[]{gain, gain};
        }
        // Positive pan is to the right, so it quiets the left ear. Pan 1 gives left 0.25 and right
        // 1.
        float left = 1f - Math.max(0f, pan) * (1f - FAR_EAR);
        float right = 1f - Math.max(0f, -pan) * (1f - FAR_EAR);
        return new float[]{gain * left, gain * right};
    }

}
