/*
 * Checked exception that adds three public error fields beside the standard message and cause;
 * each constructor only passes its arguments on to Exception.
 */
package com.ibm.sifs.trade.inference.exception;

public class InferenceException extends Exception {

	private static final long serialVersionUID = 3252862128824709195L;

	/**
	 * No constructor sets these fields, so they stay null unless a caller assigns them after
	 * construction.
	 */
	public String ErrorCode;
	public String ErrorMessage;
	public String ErrorDescription;

	public InferenceException() {
		super();
	}

	public InferenceException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public InferenceException(String message, Throwable cause) {
		super(message, cause);
	}

	public InferenceException(String message) {
		super(message);
	}

	public InferenceException(Throwable cause) {
		super(cause);
	}

}
