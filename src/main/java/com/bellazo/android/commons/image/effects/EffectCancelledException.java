/*
 * Unchecked exception that checkCancelled throws to abort an effect after cancel(); being
 * unchecked, it unwinds through applyEffect without any declarations.
 */
package com.bellazo.android.commons.image.effects;

public class EffectCancelledException
	extends RuntimeException
{

	private static final long serialVersionUID = 8503869325173156670L;

	public EffectCancelledException()
	{
		super();
	}

	public EffectCancelledException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	public EffectCancelledException(String detailMessage)
	{
		super(detailMessage);
	}

	public EffectCancelledException(Throwable throwable)
	{
		super(throwable);
	}
	
}
