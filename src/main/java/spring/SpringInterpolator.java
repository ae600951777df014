/*
 * Simulates a damped mass on a spring and returns its position as the interpolated value. reset
 * sets the start, target, velocity and constants and is needed before the first call. Each
 * getInterpolation call moves the simulation forward by the input change since the previous call,
 * counting from 0 after reset. isFinished turns the remaining energy into a distance and compares
 * it to threshold.
 */
package spring;

/**
 * 弹簧运动插值器
 */
public class SpringInterpolator implements SpringState {

    private double stiffness;
    private double target;
    private double origin;
    private float lastInput;
    private float position;
    private float velocity;
    private float mass;
    private float threshold;
    double damping = 0.5f;
    private boolean finished = false;
    private int mode = 0;

    // 分段积分推进，mode 的第 1、2 位分别表示在 0 和 1 处反弹
    private void step(double dt) {
        double k = stiffness;
        double b = damping;
        // Leaving early on zero also avoids the division by zero in the substep count.
        if (dt == 0) return;
        // The substep count is 9/(4·sqrt(k/m)·dt)+1; for k = 100, m = 1 and dt = 0.016 that is
        // 14.06+1, so 15.
        int iters = (int) (9.0 / (Math.sqrt(k / mass) * dt * 4.0) + 1);
        dt /= iters;
        for (int i = 0; i < iters; ++i) {
            double v0 = velocity;
            double x0 = position;
            // Midpoint step: the acceleration (-k·(x - target) - b·v)/m at the start predicts a
            // half-step state, whose acceleration then drives the full step.
            double a0 = (-k * (x0 - target) - b * v0) / mass;
            double vm = v0 + a0 * dt * 0.5f;
            double xm = x0 + vm * dt * 0.5f;
            double am = (-k * (xm - target) - b * vm) / mass;
            double vf = v0 + am * dt;
            double xf = x0 + (v0 + am * dt * 0.5f) * dt;
            velocity = (float) vf;
            position = (float) xf;

            if (mode <= 0) continue;
            if (position < 0 && (mode & 0x01) == 0x01) {
                // A position of -0.1 reflects to 0.1; past 1, 1.2 reflects to 0.8, and velocity
                // flips sign in both cases.
                position = -position;
                velocity = -velocity;
            }
            if (position > 1 && (mode & 0x02) == 0x02) {
                position = (2 - position);
                velocity = -velocity;
            }
        }
    }

    @Override
    public boolean isFinished() {
        // Energy m·v² + k·e² over k gives an equivalent displacement; at rest with e = 0.01 the
        // level is 0.01.
        double ee = position - target;
        double ev2 = (double) velocity * velocity * mass;
        double se = stiffness * ee * ee;
        double energy = ev2 + se;
        double level = Math.sqrt(energy / stiffness);
        return level <= threshold;
    }

    public void reset(float start, float target, float initialVelocity,
                      float mass, float stiffness, float damping, float threshold, int mode) {
        this.target = target;
        this.damping = damping;
        finished = false;
        position = start;
        origin = initialVelocity;
        velocity = initialVelocity;
        this.stiffness = stiffness;
        this.mass = mass;
        this.threshold = threshold;
        this.mode = mode;
        lastInput = 0;
    }

    @Override
    public float getInterpolation(float input) {
        float dt = input - lastInput;
        lastInput = input;
        step(dt);
        return position;
    }

    @Override
    public float getVelocity() {
        return 0;
    }

}
