package io.sellanor;

/**
 * A damped spring: acceleration comes from how far the value is from the
 * target, damping slows it down, and it settles by itself.
 */
final class Spring {

    private final float response, damping; // period in seconds, damping ratio
    float value, velocity, target;

    Spring(float response, float damping, float initial) {
        this.response = response;
        this.damping = damping;
        this.value = this.target = initial;
    }

    void snap(float v) { value = target = v; velocity = 0; }

    /** Advance the whole frame's delta; returns true while it moves. */
    boolean step(float delta) {
        if (settled()) {
            // Exactly the target, no residue.
            value = target;
            velocity = 0;
            return false;
        }
        // Response must be above 0. For example, response 0.5 s gives omega ≈ 12.57 and k ≈ 158;
        // with damping 1, c ≈ 25.1.
        float omega = (float) (2 * Math.PI / response);
        float k = omega * omega, c = 2f * damping * omega;
        // Semi-implicit Euler in slices of at most 4 ms, so long frames stay stable.
        int steps = Math.max(1, (int) Math.ceil(delta / 0.004f));
        float h = delta / steps;
        for (int i = 0; i < steps; i++) {
            velocity += (-k * (value - target) - c * velocity) * h;
            value += velocity * h;
        }
        return true;
    }

    boolean settled() {
        return Math.abs(value - target) < 0.0008f && Math.abs(velocity) < 0.004f;
    }
}
