package com.bellazo.imgproc;

import android.graphics.Color;

public class ColorUtils
{
    /**
     * Gets the alpha component of an ARGB value.
     * @return an integer in the range 0-255
     */
    static public int getAlpha(int color) {
        // The shift keeps the sign bit, so the mask is needed: 0xFF000000 >> 24 is -1, and & 0xff
        // gives 255.
        return (color >> 24) & 0xff;
    }
    
    /**
     * Gets the red component of an ARGB or RGB value.
     * @return an integer in the range 0-255
     */
    static public int getRed(int color) {
        return (color >> 16) & 0xff;
    }
    /**
     * Gets the green component of an ARGB or RGB value.
     * @return an integer in the range 0-255
     */
    static public int getGreen(int color) {
        return (color >> 8) & 0xff;
    }
    /**
     * Gets the blue component of an ARGB or RGB value.
     * @return an integer in the range 0-255
     */
    static public int getBlue(int color) {
        return (color >> 0) & 0xff;
    }
    /**
     * Creates an ARGB value from separate ARGB components.
     * @return an integer with ARGB values in the range 0-255
     */
    static public int toARGB(int alpha, int red, int green, int blue) {
        // Components are not masked, so each must already be 0-255 or its bits spill into the next
        // channel.
        return ((alpha << 24) | (red << 16) | (green << 8) | (blue << 0));
    }
    /**
     * Creates an ARGB value from a specified alpha and an RGB value.
     * @return an integer with ARGB values in the range 0-255
     */
    static public int toARGB(int alpha, int rgb) {
        return toARGB(alpha, getRed(rgb), getGreen(rgb), getBlue(rgb));
    }
    /**
     * Creates an array of ARGB values from an array of RGB values.
     * This is a destructive operation; it assumes that rgbs[] is only used to hold the converted values, and returns it for convenience.
     * @param rgbs an array of colors, each element of which must be in the form 00RRGGBB, with RR GG and BB as 8-bit unsigned values
     * @return An array of the converted colors, in the form 0xFFRRGGBB, i.e. with the alpha channel element
     * (the most significant byte) set to 0xFF.
     */
    static public int[] toARGB(int[] rgbs)
    {
        // Any existing top byte is dropped before alpha is set, so 0x12345678 becomes 0xFF345678;
        // an empty array is returned as is.
        for (int i = 0; i < rgbs.length; i++)
            rgbs[i] = toARGB(0xFF, rgbs[i]);
        return rgbs;
    }
    /**
     * Creates an RGB value from separate RGB components.
     * @return an integer with RGB values in the range 0-255
     */
    static public int toRGB(int red, int green, int blue) {
        return ((red << 16) | (green << 8) | (blue << 0));
    }
    /**
     * Extracts an RGB value from an ARGB value, by stripping the alpha channel of the ARGB value.
     * @return an integer with RGB values in the range 0-255
     */
    static public int toRGB(int argb) {
        // Masking each channel drops alpha, so 0xFF112233 becomes 0x00112233.
        return toRGB(getRed(argb), getGreen(argb), getBlue(argb));
    }
    /**
     * Creates an array of RGB values from an array of ARGB values.
     * This is a destructive operation; it assumes that argbs[] is only used to hold the converted values, and returns it for convenience.
     * @param argbs an array of colors, each element of which must be in the form 0xAARRGGBB, with AA as 8-bit alpha value, and RR GG and BB as other 8-bit unsigned values
     * @return An array of the converted colors, in the form 0x00RRGGBB, i.e. with the alpha channel element
     * (the most significant byte) cleared.
     */
    static public int[] toRGB(int[] argbs)
    {
        for (int i = 0; i < argbs.length; i++)
            argbs[i] = toRGB(argbs[i]);
        return argbs;
    }

    /**
     * Renders a valid ARGB value from 4 input elements, each in the range 0-255.
     * Any components >255 are clamped.
     * @return An ARGB in the range [0x00000000,0xffffffff]
     */
    static public int normalize(int alpha, int r, int g, int b)
    {
        return toARGB(normalize(alpha), normalize(r), normalize(g), normalize(b));
    }
    /**
     * Clamps input color elements to a maximum of 255.
     * @return the value, or 255 if it is greater than 255
     */
    static public int normalize(int v)
    {
        // Only the upper bound is clamped; negative values come back unchanged.
        return v > 255 ? 255 : v;
    }
    
    /**
     * Converts RGB components to an HSB (Hue-Saturation-Brightness) value.
     * @param rtn array to receive the result; a new one is created if null
     * @return the HSB components
     */
    static public float[] fromRGBtoHSB(int r, int g, int b, float[] rtn)
    {
        if (rtn == null)
            rtn = new float[3];
        
        // Android writes hue in degrees (0-360) to rtn[0], with saturation and brightness as 0-1
        // fractions.
        Color.RGBToHSV(r, g, b, rtn);
        
        return rtn;
    }
    
    /**
     * Takes h in degrees and s, b as 0-1 fractions, as Color.HSVToColor expects, and returns ARGB
     * with the given alpha.
     */
    static public int fromHSBtoRGB(int alpha, float h, float s, float b)
    {
        return Color.HSVToColor(alpha, new float[]{h,s,b});
    }
}
