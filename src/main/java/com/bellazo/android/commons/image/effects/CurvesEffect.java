package com.bellazo.android.commons.image.effects;

/**
 * Passes the red, green and blue channels through their own tone curves. Alpha is kept.
 */
public class CurvesEffect
	extends TransferEffect
{

	private Curve[] curves = new Curve[] { new Curve(), new Curve(), new Curve() };

	/**
	 * Takes the red, green and blue curves in that order; a single curve is used for all three.
	 */
	public void setCurves(Curve[] curves)
	{
		this.curves = curves;
		initialized = false;
	}

	@Override
	protected void initialize()
	{
		initialized = true;
		if (curves.length == 1) {
			rTable = gTable = bTable = curves[0].makeTable();
		} else {
			rTable = curves[0].makeTable();
			gTable = curves[1].makeTable();
			bTable = curves[2].makeTable();
		}
	}

}
