/*
 * Checked exception that carries a message, a cause or both; every constructor passes its
 * arguments straight to Exception, including the suppression and stack-trace flags.
 */
package com.ibm.sifs.services.common.util;

public class SIException extends Exception {
	private static final long serialVersionUID = 1L;

	public SIException(String msg){
        super(msg);
     }
     
     public SIException(Throwable e){
         super(e);
     }

     public SIException(String msg, Throwable e){
         super(msg, e);
     }
     
	public SIException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
     
}
