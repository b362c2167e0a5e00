package com.telnetec.obiwan.frameworks.util;

import java.util.ArrayList;

/**
 * Only add(String) enforces the cap; addAll and indexed add do not trim.
 */
public class PttTxQueue extends ArrayList<String>
{
	static public int SIZE = 5;
	
	private int maxSize;
	
	public PttTxQueue(int pIndex)
	{
		super();
		this.maxSize = pIndex;
	}
	
	/**
	 * Adds the message, then drops the oldest entries so the size never exceeds maxSize.
	 * 
	 * @return result of the ArrayList add
	 */
	@Override
	public boolean add(final String pttMessage)
	{
		boolean result = super.add(pttMessage);
		
		// Drop the oldest entries beyond maxSize
		if (this.size() > this.maxSize)
		{
			// Example: with maxSize 100, the 101st add removes index 0 and leaves 100 entries.
			removeRange(0, (this.size() - this.maxSize));
		}
		return result;
	}
}
