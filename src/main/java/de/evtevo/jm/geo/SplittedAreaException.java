/*
 * Checked exception that carries an array of Area parts next to the usual message and cause. Each
 * constructor stores a clone of the given array and parts() returns another clone, so neither the
 * thrower nor a catcher can change the stored array afterwards. part(idx) reads one element with a
 * bounds check.
 */
package de.evtevo.jm.geo;

public class SplittedAreaException extends Exception
{
	private static final long serialVersionUID = 1L;

	private static final Class<SplittedAreaException> splittedAreaExceptionClass = SplittedAreaException.class;
	@SuppressWarnings("unused")
	private static final String splittedAreaExceptionSimpleName = splittedAreaExceptionClass.getSimpleName();
	
	
	private final Area[] parts;
	
	public SplittedAreaException(Area[] parts)
	{
		super();
		
		// A null parts array fails here with NullPointerException; the same holds in every
		// constructor.
		this.parts = parts.clone();
	}

	public SplittedAreaException(Area[] parts, String message)
	{
		super(message);
		
		this.parts = parts.clone();
	}

	public SplittedAreaException(Area[] parts, Throwable cause)
	{
		super(cause);
		
		this.parts = parts.clone();
	}

	public SplittedAreaException(Area[] parts, String message, Throwable cause)
	{
		super(message, cause);
		
		this.parts = parts.clone();
	}

	public SplittedAreaException(Area[] parts, String message, Throwable cause, boolean enableSuppression, boolean writeableStackTrace)
	{
		super(message, cause, enableSuppression, writeableStackTrace);
		
		this.parts = parts.clone();
	}

	public int partCount()
	{
		return parts.length;
	}

	public Area part(int idx)
	{
		// An index out of range raises IllegalArgumentException; e.g. with 2 parts, idx 2 reports
		// the range "0 ... 1", and with no parts the range reads "0 ... -1".
		if ( (idx < 0) || (idx >= parts.length) )
			throw new IllegalArgumentException("index must be within 0 ... " + (parts.length - 1) + ", but not " + idx);
		else
		{
			return parts[idx];
		}
	}

	public Area[] parts()
	{
		return parts.clone();
	}
}
