/*
 * Builds one SparkSession, stored in a static field and shared by every caller in the JVM. The
 * first call with "hive" or "hdfs" creates it from the given property map, and each later call
 * returns that same session. Both modes copy the DB2 connection, HDFS path, evidence REST and JWT
 * properties into the session config. Only "hive" adds warehouse directories and Hive support.
 */
package com.ibm.sifs.trade.framework;

import java.util.HashMap;

import org.apache.spark.sql.SparkSession;

/**
 * <p>
 * This singleton class is only instantiated when either hdfs is needed or hive is needed.
 * </p>
 */
class JavaSparkSessionSingleton {
	private static transient SparkSession instance = null;

	/**
	 * <p>
	 * Sets the given properties as Configs in the Spark Session builder.
	 * </p>
	 */
	public static SparkSession getInstance(HashMap<String,String> allPropertiesMap, String SparkInstanceType) {
		// Once the session exists, the arguments are ignored, so the first successful caller's map
		// and type fix the configuration for the rest of the run.
		if (instance == null) {
			// The match is exact and case-sensitive, and a null type throws NullPointerException
			// here.
			if (SparkInstanceType.equals("hive")) {
				instance = SparkSession
						.builder()
						.appName("Java Spark Hive Api")
						.config("hive.metastore.warehouse.dir", allPropertiesMap.get("hive.metastore.warehouse.dir"))
						.config("spark.sql.warehouse.dir", allPropertiesMap.get("spark.sql.warehouse.dir"))
						.config("spark.sql.hive.metastore.jars", "builtin")
						.config("db2password", allPropertiesMap.get("db2password"))
						.config("db2user", allPropertiesMap.get("db2user"))
						.config("db2jdbcurl", allPropertiesMap.get("db2jdbcurl"))
						.config("db2TrustStore", allPropertiesMap.get("db2TrustStore"))
						.config("db2TrustStorePassword", allPropertiesMap.get("db2TrustStorePassword"))
						.config("HDFSFilePath", allPropertiesMap.get("HDFSFilePath"))
						.config("CreateEvidenceREST", allPropertiesMap.get("CreateEvidenceREST"))
						.config("jwtToken",
								allPropertiesMap.get("jwtToken"))
						.enableHiveSupport()
						.getOrCreate();
			} else if (SparkInstanceType.equals("hdfs")) {
				// Same settings as the hive branch minus the warehouse and metastore entries, with
				// no Hive support enabled.
				instance = SparkSession
						.builder()
						.appName("Java Spark Hive Api")
						.config("db2password", allPropertiesMap.get("db2password"))
						.config("db2user", allPropertiesMap.get("db2user"))
						.config("db2jdbcurl", allPropertiesMap.get("db2jdbcurl"))
						.config("db2TrustStore", allPropertiesMap.get("db2TrustStore"))
						.config("db2TrustStorePassword", allPropertiesMap.get("db2TrustStorePassword"))
						.config("HDFSFilePath", allPropertiesMap.get("HDFSFilePath"))
						.config("CreateEvidenceREST", allPropertiesMap.get("CreateEvidenceREST"))
						.config("jwtToken",
								allPropertiesMap.get("jwtToken"))
						.getOrCreate();
			}
		}
		// Returns null when the type is neither "hive" nor "hdfs", and a later call may still
		// create the session.
		return instance;
	}
}
