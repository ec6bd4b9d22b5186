package com.zoho.instrument;

/**
 * Holds the scope of a stats entry; TimeSeriesDispatcher sends its ordinal.
 */
public class Stats
{
	public static enum Scope
	{
		/**
		 * The ordinal is what gets sent, so reordering these constants changes the meaning of sent
		 * data.
		 */
		GLOBAL, JVM
	}
}
