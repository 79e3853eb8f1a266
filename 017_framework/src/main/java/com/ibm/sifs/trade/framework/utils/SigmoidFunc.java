/*
 * Builds a Spark column expression that maps each row's numeric value into the range zero to one.
 */
package com.ibm.sifs.trade.framework.utils;

import java.io.Serializable;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.functions;

public class SigmoidFunc implements Serializable {

	// Logistic function e^x / (e^x + 1)
	public static Column score(Column columnName) {
		// Traced: x = 0 gives 1/(1+1) = 0.5; x = 2 gives about 7.389/8.389 ≈ 0.881.
		Column sig=(functions.exp(columnName)).divide(functions.exp(columnName).plus(1));
		return sig;
	}

}
