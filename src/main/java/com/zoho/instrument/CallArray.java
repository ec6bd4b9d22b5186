/*
 * Append-only store of calls in chunks of inner_array_size, each created on first use, with at
 * most outer_array_size chunks; add silently drops calls once full, and the iterator returns them
 * in insertion order.
 */
package com.zoho.instrument;

import java.util.Iterator;

public class CallArray {
	
	private Object[] outer_array;
	private int idx;
	
	private final int inner_array_size;
	private final int outer_array_size;
		
	public CallArray(int outer_array_size, int inner_array_size){
		
		this.inner_array_size = inner_array_size;
		this.outer_array_size = outer_array_size;
		outer_array = new Object[outer_array_size];
	}

	public void add(Call call){
		
		// Example: with chunks of 10, index 23 lands in chunk 2, slot 3; with only two chunks it
		// is dropped and idx stays put.
		int outer_array_idx = (idx/inner_array_size); 
		if(outer_array_idx >= outer_array_size)
			return;
		int inner_array_idx = (idx%inner_array_size);
		Call[] inner_array = (Call[])outer_array[outer_array_idx];
		if(inner_array == null){
			inner_array = new Call[inner_array_size];
			outer_array[outer_array_idx] = inner_array;
		}
		inner_array[inner_array_idx] = call;
		idx++;
		
		
	}
	
	public Iterator iterator()
	{
		return new CallIterator();
	}
	
	class CallIterator implements Iterator{
		private int counter;
		@Override
		public boolean hasNext() {
			
			// idx is read on each check, so calls added mid-walk are returned too.
			return counter < idx;
		}

		@Override
		public Call next() 
		{
			int outer_array_idx = (counter/inner_array_size);
			int inner_array_idx = (counter%inner_array_size);
			Call[] inner_array = (Call[])outer_array[outer_array_idx];
			counter++;
			return inner_array[inner_array_idx];
		}

		@Override
		public void remove() {
			
			throw new UnsupportedOperationException();
		}
		
	}
	
}
