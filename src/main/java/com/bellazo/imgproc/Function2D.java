package com.bellazo.imgproc;

/**
 * Represents a mathematical function in two variables, f(x,y).
 *
 */
public interface Function2D
{
    /**
     * Returns f(x,y); each implementation sets its own domain and range.
     */
    float evaluate(float x, float y);
}
