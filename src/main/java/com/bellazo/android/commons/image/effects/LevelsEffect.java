package com.bellazo.android.commons.image.effects;

/**
 * Stretches the input range lowLevel..highLevel of each colour channel over the output range
 * lowOutputLevel..highOutputLevel; inputs outside the range clip to its ends. All four levels
 * are fractions of full scale (0..1). The defaults, 0, 1, 0 and 1, keep the image. Alpha is kept.
 */
public class LevelsEffect
	extends TransferEffect
{

	private float lowLevel = 0;
	private float highLevel = 1;
	private float lowOutputLevel = 0;
	private float highOutputLevel = 1;

	public void setLowLevel(float lowLevel)
	{
		this.lowLevel = lowLevel;
		initialized = false;
	}

	public void setHighLevel(float highLevel)
	{
		this.highLevel = highLevel;
		initialized = false;
	}

	public void setLowOutputLevel(float lowOutputLevel)
	{
		this.lowOutputLevel = lowOutputLevel;
		initialized = false;
	}

	public void setHighOutputLevel(float highOutputLevel)
	{
		this.highOutputLevel = highOutputLevel;
		initialized = false;
	}

	@Override
	protected float transferFunction(float v)
	{
		// Equal low and high levels make a hard threshold at that level.
		float t = highLevel == lowLevel ? (v >= highLevel ? 1 : 0) : (v - lowLevel) / (highLevel - lowLevel);
		t = t < 0 ? 0 : (t > 1 ? 1 : t);
		return lowOutputLevel + (highOutputLevel - lowOutputLevel) * t;
	}

}
