/*
 * An IllegalArgumentException that carries the Identifiable it conflicts with; every constructor
 * requires it to be non-null, and concurrentId() returns it.
 */
package de.evtevo.jm.id;

public class ConcurrentIdException extends IllegalArgumentException
{
	private static final long serialVersionUID = 1909L;

	private final Identifiable concurrent;

	public ConcurrentIdException(final Identifiable concurrent)
	{
		// A null concurrent makes construction throw NullPointerException instead, so no instance
		// ever has a null concurrentId().
		if (concurrent == null)
			throw new NullPointerException("concurrent");
		this.concurrent = concurrent;
	}

	public ConcurrentIdException(final Identifiable concurrent, final String s)
	{
		// Java requires the superclass call first, so the null check can only follow it.
		super(s);
		if (concurrent == null)
			throw new NullPointerException("concurrent");
		this.concurrent = concurrent;
	}

	public ConcurrentIdException(final Identifiable concurrent, final Throwable cause)
	{
		super(cause);
		if (concurrent == null)
			throw new NullPointerException("concurrent");
		this.concurrent = concurrent;
	}

	public ConcurrentIdException(final Identifiable concurrent, final String message, final Throwable cause)
	{
		super(message, cause);
		if (concurrent == null)
			throw new NullPointerException("concurrent");
		this.concurrent = concurrent;
	}

	/**
	 * @return concurrent ID
	 */
	public Identifiable concurrentId()
	{
		return this.concurrent;
	}
}
