package com.bellazo.imgproc;

/**
 * A colormap made of knots on the 0..255 axis, each with a colour and a type. The span from one
 * knot to the next is blended as the left knot's type says: CONSTANT keeps the left knot's colour
 * over the whole span, any other type mixes the two colours channel by channel. Below the first knot and
 * from the last knot on, the end knots' colours hold.
 */
public class Gradient
    implements Colormap
{

    /** The blend bits of a knot type; the low two bits name a colour space, always RGB here. */
    private static final int BLEND_MASK = 0x70;
    /** The blend that keeps the left knot's colour over a span (type 80); any other blend mixes. */
    private static final int CONSTANT = 0x50;

    private final int[] map = new int[256];

    /**
     * @param xKnots the knot positions, 0..255, in ascending order
     * @param colors the ARGB colour of each knot
     * @param types the type of each knot, which governs the span to its right
     */
    public Gradient(int[] xKnots, int[] colors, byte[] types)
    {
        final int n = xKnots.length;
        int k = 0;
        for (int i = 0; i < 256; i++) {
            if (i <= xKnots[0]) {
                map[i] = colors[0];
            } else if (i >= xKnots[n - 1]) {
                map[i] = colors[n - 1];
            } else {
                while (i >= xKnots[k + 1]) {
                    k++;
                }
                if ((types[k] & BLEND_MASK) == CONSTANT) {
                    map[i] = colors[k];
                } else {
                    float t = (i - xKnots[k]) / (float) (xKnots[k + 1] - xKnots[k]);
                    map[i] = mix(colors[k], colors[k + 1], t);
                }
            }
        }
    }

    private static int mix(int c1, int c2, float t)
    {
        return ColorUtils.toARGB(
            Math.round(ColorUtils.getAlpha(c1) + t * (ColorUtils.getAlpha(c2) - ColorUtils.getAlpha(c1))),
            Math.round(ColorUtils.getRed(c1) + t * (ColorUtils.getRed(c2) - ColorUtils.getRed(c1))),
            Math.round(ColorUtils.getGreen(c1) + t * (ColorUtils.getGreen(c2) - ColorUtils.getGreen(c1))),
            Math.round(ColorUtils.getBlue(c1) + t * (ColorUtils.getBlue(c2) - ColorUtils.getBlue(c1))));
    }

    /**
     * @param v a position from 0 to 1 along the 0..255 knot axis; values outside are clamped
     */
    @Override
    public int getColor(float v)
    {
        int i = Math.round(v * 255);
        return map[i < 0 ? 0 : (i > 255 ? 255 : i)];
    }

}
