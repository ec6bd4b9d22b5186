package com.zoho.instrument;

import java.util.Map;

/**
 * A value object whose map entries MarshallerV1 may replace with payload ids.
 */
public interface CompressVO
{
	/**
	 * Tells whether the value under this key may be replaced with a payload id.
	 */
	public boolean isCompressable(Integer key);

	public Map getValueMap();
}
