/*
 * Single-method contract for a risk analyser: it takes the Spark session, an evidence dataset and
 * a risk model, and returns its findings as an InferData.
 */
package com.ibm.sifs.trade.inference;

import com.ibm.sifs.trade.framework.types.RiskModel;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

public interface InferRisk {
	public InferData AnalyseRisk(SparkSession spark, Dataset<Row> df, RiskModel riskModel);

}
