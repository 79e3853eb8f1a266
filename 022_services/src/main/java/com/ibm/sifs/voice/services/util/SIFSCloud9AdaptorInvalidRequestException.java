/*
 * A checked exception for a request the adaptor rejects as invalid. Each constructor only passes
 * its arguments to Exception.
 */
package com.ibm.sifs.voice.services.util;

public class SIFSCloud9AdaptorInvalidRequestException extends Exception{

	private static final long serialVersionUID = 1L;

	public SIFSCloud9AdaptorInvalidRequestException(final String message) {
		super(message);
	}

	public SIFSCloud9AdaptorInvalidRequestException(final Throwable cause) {
		super(cause);
	}

	public SIFSCloud9AdaptorInvalidRequestException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * If enableSuppression is false, addSuppressed has no effect. If writableStackTrace is false,
	 * no stack trace is recorded.
	 */
	public SIFSCloud9AdaptorInvalidRequestException(final String message, final Throwable cause, final boolean enableSuppression, final boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
	
}
