/*
 * Wraps a Pair with a deadline for use in a DelayQueue. Time is nanoTime counted from class load,
 * and compareTo puts earlier deadlines first.
 */
package com.view.asim.utils;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class DelayItem implements Delayed {
	/**
	 * Deadlines are taken relative to this origin, so now() starts near zero.
	 */
	private static final long NANO_ORIGIN = System.nanoTime();
	final static long now() {
		return System.nanoTime() - NANO_ORIGIN;
	}
	private final Pair item;
	private final long time;
	private final long sequenceNumber;
	private static final AtomicLong sequencer = new AtomicLong(0);

	/**
	 * timeout is in nanoseconds; for example, 1000000000 expires one second after construction.
	 */
	public DelayItem(Pair submit, long timeout) {
		time = now() + timeout;
		this.item = submit;
		// A sequence number unique to each item breaks ties between equal deadlines.
		this.sequenceNumber = sequencer.getAndIncrement();
	}

	public Pair getItem() {
		return this.item;
	}

	@Override
	public long getDelay(TimeUnit unit) {
		return unit.convert(time - now(), TimeUnit.NANOSECONDS);
	}

	@Override
	public int compareTo(java.util.concurrent.Delayed other) {

		if (other == this) // same object compares equal
			return 0;
		if (other instanceof DelayItem) {
			DelayItem x = (DelayItem) other;
			long diff = time - x.time;
			// equal deadlines are ordered by creation sequence
			return diff < 0 ? -1 : (diff > 0) ? 1 : (sequenceNumber < x.sequenceNumber) ? -1 : 1;
		}
		// Other Delayed types are compared by remaining delay.
		long d = (getDelay(TimeUnit.NANOSECONDS) - other
				.getDelay(TimeUnit.NANOSECONDS));
		return (d == 0) ? 0 : ((d < 0) ? -1 : 1);
	}
}
