/*
 * Keeps at most capacity entries in access order, dropping the least recently used one once a put
 * pushes size past capacity; e.g. with capacity 2, put a, put b, get a, put c evicts b.
 */
package de.lornelor.skiresort.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class Cache<T, U> extends LinkedHashMap<T, U>
{
	private static final long serialVersionUID = 8366348642569409915L;
	private final int capacity;
	
	public Cache(int capacity)
	{
		super(capacity + 1, 1.1f, true);
		this.capacity = capacity;
	}

	@Override
	public U put(T key, U value)
	{
		return super.put(key, value);
	}
	
	@Override
    protected boolean removeEldestEntry(Map.Entry<T, U> eldest)
    {
		boolean res = size() > this.capacity;
		if (res) {
			System.gc();
		}
		return res;
    }
}
