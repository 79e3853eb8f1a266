package com.ibm.sifs;

import org.apache.spark.SparkConf;
import org.apache.spark.sql.SparkSession;

/**
 * One SparkSession per JVM for the streaming jobs, built from the streaming context's conf on the
 * first call. Later calls return the same session whatever conf they pass.
 */
public class JavaSparkSessionSingleton {

	private static transient SparkSession instance = null;

	public static synchronized SparkSession getInstance(SparkConf sparkConf) {
		if (instance == null) {
			instance = SparkSession.builder().config(sparkConf).getOrCreate();
		}
		return instance;
	}
}
