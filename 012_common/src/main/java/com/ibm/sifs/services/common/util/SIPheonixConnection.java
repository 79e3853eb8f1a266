/*
 * Prepares and hands out Phoenix JDBC connections to HBase. On class load, it copies properties
 * from the file named by PHOENIX_CONF_PROP_LOC into an HBase Configuration. It then logs in to
 * Kerberos with the configured HDFS user and keytab and registers the Phoenix driver. After that,
 * getPheonixConnection opens a connection from a JDBC URL built once from SIJNDIManager values.
 */
package com.ibm.sifs.services.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.security.UserGroupInformation;

public class SIPheonixConnection {

	private static Logger LOG = Logger.getLogger(SIPheonixConnection.class.getName());
	public static final String PHOENIX_JDBC_DRIVER = "org.apache.phoenix.jdbc.PhoenixDriver";
	private static final String KEYTAB = SIJNDIManager.getValue(SIJNDIKeyConstants.KEY_HDFS_KEYTAB_FILE_LOCATION);
	/**
	 * The URL has the form jdbc:phoenix:zookeeper:security type:keytab path, and a missing setting
	 * appears as the text null. Static fields initialize before the static block below, so the URL
	 * and keytab are fixed before login runs.
	 */
	private static final String DB_URL = "jdbc:phoenix:"+
			SIJNDIManager.getValue(SIJNDIKeyConstants.HDP_ZOOKEEPER_URL)+":"+
			SIJNDIManager.getValue(SIJNDIKeyConstants.HDP_SECURITY_TYPE) + ":"+ KEYTAB;
	
	static {
		try {
			Configuration config = HBaseConfiguration.create();
			Properties properties= readPhoenixConfFileintoMap();
			properties.forEach((key,value) -> config.set(String.valueOf(key),String.valueOf(value)));
			String hdfsUser=SIJNDIManager.getValue(SIJNDIKeyConstants.KEY_HDFS_USER);
			UserGroupInformation ugi = UserGroupInformation.getLoginUser();
			// If the login user already came from a keytab, its ticket is only checked and
			// renewed. Otherwise the configuration is installed first, because the keytab login
			// reads it.
			if(ugi.isFromKeytab()){
				ugi.checkTGTAndReloginFromKeytab();
			}else{
				UserGroupInformation.setConfiguration(config);
				UserGroupInformation.loginUserFromKeytab(hdfsUser,KEYTAB);
			}
			Class.forName(PHOENIX_JDBC_DRIVER);
			LOG.log(Level.INFO,"Phoenix Hbase Configuration has been set successful");
		} catch (IOException | ClassNotFoundException e) {
			LOG.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	private SIPheonixConnection(){
		//private constructor to prevent instantiation.
	}

	/**
	 * Each call opens a new connection, which the caller must close.
	 */
	public static Connection getPheonixConnection() throws SQLException {			
		return DriverManager.getConnection(DB_URL);
	}

	private static Properties readPhoenixConfFileintoMap() throws IOException {
		Properties properties = new Properties();
		try (FileInputStream fileInput = new FileInputStream(new File(SIJNDIManager.getValue(SIJNDIKeyConstants.PHOENIX_CONF_PROP_LOC)));){
			properties.load(fileInput);
		}  
		return properties;
	}
}
