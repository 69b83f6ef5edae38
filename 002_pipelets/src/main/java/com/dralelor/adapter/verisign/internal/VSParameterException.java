package com.dralelor.adapter.verisign.internal;

/**
 * Thrown when a Verisign request cannot be encoded because a required
 * parameter is missing.
 */
public class VSParameterException extends Exception
{

	public VSParameterException(String message)
	{
		super(message);
	}

}
