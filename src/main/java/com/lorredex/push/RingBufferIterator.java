package com.lorredex.push;

import java.util.Iterator;

final class RingBufferIterator implements Iterator {

	private int position;
	private RingBuffer buffer;

	RingBufferIterator(RingBuffer buffer) {
		this.buffer = buffer;
		position = 0;
	}

	@Override
	public final boolean hasNext() {
		return position < buffer.count;
	}

	@Override
	public final Object next() {
		// Slot is (start + position) modulo capacity; with start 0 this reads slots 0, 1, 2 in
		// order.
		int idx = (readIndex() + position) % buffer.elements.length;
		Object result = buffer.elements[idx];
		position++;
		return result;
	}

	// iteration always starts at the first slot
	private int readIndex() {
		return 0;
	}

	@Override
	public final void remove() {
		// Removal is not supported; iteration is read-only.
		throw new UnsupportedOperationException();
	}
}
