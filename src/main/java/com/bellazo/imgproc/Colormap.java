package com.bellazo.imgproc;

/**
 * Provides API to generate a smooth range of colors, often for graphing/plotting purposes.
 */
public interface Colormap
{
    /**
     * Maps a parameter value to its corresponding ARGB color.
     */
    int getColor(float v);
}
