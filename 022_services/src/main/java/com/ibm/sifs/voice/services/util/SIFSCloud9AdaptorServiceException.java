/*
 * A checked exception for failures inside the adaptor service. Each constructor passes its
 * message, cause and flags straight to Exception.
 */
package com.ibm.sifs.voice.services.util;

public class SIFSCloud9AdaptorServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public SIFSCloud9AdaptorServiceException(final String message) {
		super(message);
	}

	public SIFSCloud9AdaptorServiceException(final Throwable cause) {
		super(cause);
	}

	public SIFSCloud9AdaptorServiceException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Passing false for writableStackTrace skips filling in the stack trace, which makes the
	 * exception cheaper but leaves its logs without frames.
	 */
	public SIFSCloud9AdaptorServiceException(final String message, final Throwable cause, final boolean enableSuppression, final boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
