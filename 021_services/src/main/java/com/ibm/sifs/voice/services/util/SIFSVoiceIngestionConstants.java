/*
 * Holds shared string constants for voice ingestion: part names, metadata field names, HDFS
 * authentication values and message texts.
 */
package com.ibm.sifs.voice.services.util;

/**
 * Class which contains all constant types which are reqiured for the project
 * which should be accessed.
 */

public class SIFSVoiceIngestionConstants {
	
	/**
	 * The private constructor blocks instantiation, so members are used only statically.
	 */
	private SIFSVoiceIngestionConstants () {
		
	}
	
	public static final String METADATAPARTNAME = "metadata";
	
	public static final String AUDIOFILEPARTNAME = "audiofile";
	
	public static final String CALLSTARTTIMESTAMP = "CallStartTimeStamp";

	public static final String GLOBALCOMMID = "GlobalCommId";
	
	public static final String AUDIOFILENAME = "AudioFileName";

	public static final String GLOBALCOMMIDHASHVALUE = "GlobalCommIdHash";
	
	public static final String KERBEROS_HDFS_SECURITY_AUTHENTICATION_VALUE = "kerberos";

	
	public static final String SIMPLE_HDFS_SECURITY_AUTHENTICATION_VALUE = "simple";
	
	/**
	 * Each message text starts with its own code, for example VDIJ0004E in the ingestion error
	 * text.
	 */
	public static final String VOICE_INGESTION_SERVICE_RUNNING_ID = "VDIJ0001I Voice data ingestion service is running now";
	
	public static final String VOICE_INGESTION_SERVICE_SHUTDOWN_ID = "VDIJ0002I Voice data ingestion service is shutting down";
	
	/**
	 * Ends with a space, so text appended to it stays separated.
	 */
	public static final String VOICE_INGESTED_DATA_SUCCESSFUL_ID = "VDIJ0003I Voice data ingested ";
	
	public static final String VOICE_INGESTION_ERROR_ID = "VDIJ0004E Voice data ingestion error";


}
