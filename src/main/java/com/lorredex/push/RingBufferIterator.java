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
		// Slot is (start + position) modulo capacity, so a full buffer reads from its oldest slot.
		int idx = (buffer.readIndex + position) % buffer.elements.length;
		Object result = buffer.elements[idx];
		position++;
		return result;
	}

	@Override
	public final void remove() {
		// Removal is not supported; iteration is read-only.
		throw new UnsupportedOperationException();
	}
}
