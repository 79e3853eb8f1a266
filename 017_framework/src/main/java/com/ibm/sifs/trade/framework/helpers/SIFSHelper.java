/*
 * Reads a properties file at a given path into a string map of database, trust store, search, REST
 * endpoint, HDFS and warehouse settings used to configure Spark jobs. The two password entries are
 * passed through PasswordEncoding.base64Decoder, and a JWT token produced by RestClientUtil is
 * added last. The single static method builds a fresh HashMap, copying each property under a fixed
 * key, some of them renamed, and returns it. On any exception it logs the message and returns
 * whatever the static map field holds.
 */
package com.ibm.sifs.trade.framework.helpers;

import com.ibm.sifs.trade.framework.utils.PasswordEncoding;
import com.ibm.sifs.trade.framework.utils.RestClientUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SIFSHelper {

	static Properties configProp = null;
	static HashMap<String, String> allPropertiesMap = null;
	final transient static Logger sifsLogger = LogManager.getLogger(SIFSHelper.class);

	public static HashMap<String, String> getSparkProperties(String filePath) {

		// The load runs only while the static map field is null.
		if (allPropertiesMap == null) {

			File file = new File(filePath);
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				configProp = new Properties();
				configProp.load(in);
				// A property missing from the file gives null from getProperty, and HashMap stores
				// that null under the key.
				HashMap<String, String> allPropertiesMap = new HashMap<String, String>();
				allPropertiesMap.put("db2jdbcurl", configProp.getProperty("db2jdbcurl"));
				allPropertiesMap.put("db2user", configProp.getProperty("db2user"));
				allPropertiesMap.put("db2password", PasswordEncoding.base64Decoder(configProp.getProperty("db2password")));
				allPropertiesMap.put("db2TrustStore", configProp.getProperty("db2TrustStore"));
				allPropertiesMap.put("db2TrustStorePassword",
						PasswordEncoding.base64Decoder(configProp.getProperty("db2TrustStorePassword")));
				allPropertiesMap.put("solrUrl", configProp.getProperty("solrUrl"));
				allPropertiesMap.put("CreateEvidenceREST", configProp.getProperty("CreateEvidenceREST"));
				allPropertiesMap.put("UpdateAlertREST", configProp.getProperty("UpdateAlertREST"));
				allPropertiesMap.put("CreateAlertREST", configProp.getProperty("CreateAlertREST"));
				allPropertiesMap.put("InferenceREST", configProp.getProperty("InferenceREST"));
				allPropertiesMap.put("HDFSFilePath", configProp.getProperty("HDFSFilePath"));
				// Both warehouse keys take the same FTRHiveMetastoreDir value, so Hive and Spark
				// SQL are pointed at one location.
				allPropertiesMap.put("hive.metastore.warehouse.dir", configProp.getProperty("FTRHiveMetastoreDir"));
				allPropertiesMap.put("spark.sql.warehouse.dir", configProp.getProperty("FTRHiveMetastoreDir"));
			    allPropertiesMap.put("PnDDatesSourceFolder", configProp.getProperty("PnDDatesSourceFolder"));
				// The file's jwtUser and jwtRole values are stored under the fci_user and fci_role
				// keys.
				allPropertiesMap.put("fci_user", configProp.getProperty("jwtUser"));
				allPropertiesMap.put("fci_role", configProp.getProperty("jwtRole"));
				allPropertiesMap.put("rmsHostUrl", configProp.getProperty("rmsHostUrl"));
				allPropertiesMap.put("tradeBigDataType", configProp.getProperty("tradeBigDataType"));
				// The token call receives the map as filled so far, so any entry it reads must be
				// put before this line.
				allPropertiesMap.put("jwtToken", RestClientUtil.getJWTGeneratedToken(allPropertiesMap));
				return allPropertiesMap;
			} catch (Exception e) {
				sifsLogger.error("Error trying to load the spark properties " + e.getMessage());
			} finally {
				// The finally block closes the stream whether loading succeeded or failed; a close
				// error is only logged.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						sifsLogger.error("Error closing the spark properties file " + e.getMessage());
					}
				}
			}
		}
		return allPropertiesMap;
	}

}
