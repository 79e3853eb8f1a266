/*
 * Creates HBase access objects for Spark jobs: getHbaseContextFromDataset wraps the dataset's
 * existing SparkContext and a new HBase configuration, loaded from hbase-default.xml and
 * hbase-site.xml on the classpath, in a JavaHBaseContext.
 */
package com.ibm.sifs.ecomm.util;

import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.spark.JavaHBaseContext;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class HbaseUtil {
	
	public static JavaHBaseContext getHbaseContextFromDataset(Dataset<Row> inDataset)
	{
		JavaSparkContext jsc = JavaSparkContext.fromSparkContext(inDataset.sparkSession().sparkContext());
		Configuration config = getHbaseConfiguration();
	    return new JavaHBaseContext(jsc, config);
	}
	
	public static Configuration getHbaseConfiguration() {
		Configuration config = HBaseConfiguration.create();
        return config;
	}
	
	public static String getZookeeperUrl(Properties properties) {
		// Null when zkUrl is not set.
		return properties.getProperty("zkUrl");
	}
}
