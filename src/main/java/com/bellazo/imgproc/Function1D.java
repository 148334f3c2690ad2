package com.bellazo.imgproc;

/**
 * Represents a mathematical function in one variable, f(x).
 *
 */
public interface Function1D
{
    /**
     * Returns f(x); each implementation sets its own domain and range.
     */
    float evaluate(float x);
}
