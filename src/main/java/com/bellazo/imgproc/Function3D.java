package com.bellazo.imgproc;

/**
 * Represents a mathematical function in three variables, f(x,y,z).
 *
 */
public interface Function3D
{
    /**
     * Returns f(x,y,z); each implementation sets its own domain and range.
     */
    float evaluate(float x, float y, float z);
}
