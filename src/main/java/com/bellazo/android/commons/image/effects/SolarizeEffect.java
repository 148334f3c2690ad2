/*
 * Solarizes through a V-shaped transfer: 0.25 and 0.75 both map to 0.5.
 */
package com.bellazo.android.commons.image.effects;

public class SolarizeEffect
	extends TransferEffect
{

	@Override
	protected float transferFunction(float v) {
		return v > 0.5f ? (v - 0.5f) * 2.0f : (0.5f - v) * 2.0f;
	}

}
