/*
 * Lets callers ask a spring motion whether it is done, its value for an input, and its velocity.
 */
package spring;

/**
 * 插值器的运动状态
 */
public interface SpringState {

    boolean isFinished();

    float getInterpolation(float input);

    float getVelocity();
}
