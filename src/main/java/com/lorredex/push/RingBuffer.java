package com.lorredex.push;

import java.util.AbstractCollection;
import java.util.Iterator;

public final class RingBuffer<E> extends AbstractCollection<E> {

	/**
	 * Package-visible so RingBufferIterator can read them directly; readIndex is the oldest slot.
	 */
	Object[] elements;
	int count;
	int readIndex;
	private int writeIndex;

	public RingBuffer(int capacity) {
		elements = new Object[capacity];
		count = 0;
		readIndex = 0;
		writeIndex = 0;
	}

	@Override
	public final Iterator<E> iterator() {
		return new RingBufferIterator(this);
	}

	@Override
	public final boolean add(E o) {
		elements[writeIndex] = o;
		// Wraps to 0 after the last slot, e.g. with capacity 3 writes go to 0, 1, 2, 0.
		writeIndex = (writeIndex + 1) % elements.length;
		// Once full, the oldest element is overwritten and reading starts after the newest.
		if (count < elements.length)
			count++;
		else
			readIndex = writeIndex;
		return true;
	}

	@Override
	public final int size() {
		return count;
	}
}
