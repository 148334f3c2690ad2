/*
 * Returns the first enum constant whose toString() equals the given string, or null when none
 * matches.
 */
package com.bellazo.api.service.util;

public class LangUtil 
{
	public static <E extends Enum<E>> E matchToString(E[] values, String toStringVal)
	{
		E result = null;
		
		for (Enum<E> enumVal: values)
		{
			if (enumVal.toString().equals(toStringVal))
			{
				result = (E)enumVal;
				break;
			}
		}
		
		return result;
	}
}
