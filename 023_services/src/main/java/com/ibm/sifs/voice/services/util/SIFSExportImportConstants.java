/*
 * Holds the string keys and literals shared by the voice export and import code. These are
 * multipart part names, names of files written into an export, the HDFS root directory and
 * authentication mode values, and bulk export option words. It also holds JSON field names for
 * notes, evidences and entity annotations, and the texts of log messages.
 */
package com.ibm.sifs.voice.services.util;

public class SIFSExportImportConstants {

	/**
	 * Names of the multipart request parts that carry the call metadata, the audio file and the
	 * transcript.
	 */
	public static final String METADATAPARTNAME = "metadata";
	public static final String AUDIOFILEPARTNAME = "audiofile";
	public static final String TRANSCRIPTPARTNAME = "transcript";
	public static final String CALLSTARTTIMESTAMP = "CallStartTimeStamp";
	public static final String GLOBALCOMMID = "GlobalCommId";
	public static final String AUDIOFILENAME = "AudioFileName";
	/**
	 * File names used for each kind of exported content.
	 */
	public static final String METADATA_FILE_NAME = "metadata.json";
	public static final String TRANSCRIPT_FILE_NAME = "transcript.txt";
	public static final String COMMUNICATION_ANALYSIS_FILE_NAME = "communicationanalysis.json";

	public static final String SPEAKERWISE_TRANSCRIPT_FILE_NAME = "speakerwise-transcript.txt";

	public static final String AUDIOURL = "audiourl";

	public static final String HDFS_VOICE_ROOT_DIRECTORY_NAME = "voice_archive";
	/**
	 * Recognised values for the HDFS security authentication setting, Kerberos or simple.
	 */
	public static final String KERBEROS_HDFS_SECURITY_AUTHENTICATION_VALUE = "kerberos";
	public static final String SIMPLE_HDFS_SECURITY_AUTHENTICATION_VALUE = "simple";

	/**
	 * Option words for a bulk export; the metadata and transcript values are the same strings as
	 * the part names above.
	 */
	public static final String VOICE_BULK_EXPORT_OPTIONS_ALL = "all";
	public static final String VOICE_BULK_EXPORT_OPTIONS_METADATA = "metadata";
	public static final String VOICE_BULK_EXPORT_OPTIONS_TRANSCRIPT = "transcript";
	public static final String VOICE_BULK_EXPORT_OPTIONS_AUDIO = "audio";
	public static final String VOICE_BULK_EXPORT_OPTIONS_ANALYSIS = "analysis";

	public static final String ANNOTATIONS = "annotations";
	public static final String NOTES = "notes";
	public static final String EVIDENCES = "evidences";
	public static final String TAGS = "tags";

	public static final String VOICE_DATA_SERVICE_RUNNING_ID = "VDSJ0001I Voice data service is running now";
	public static final String VOICE_DATA_SERVICE_SHUTDOWN_ID = "VDSJ0002I Voice data service is shutting down";
	public static final String VOICE_EXPORT_DATA_SERVICE_SUCCESSFUL_ID = "VDSJ0003I Voice data is exported ";
	public static final String VOICE_EXPORT_DATA_SERVICE_ERROR_ID = "VDSJ0004E Voice data export error";
	public static final String VOICE_IMPORT_DATA_SERVICE_SUCCESSFUL_ID = "VDSJ0005I Voice data is retrieved ";
	public static final String VOICE_IMPORT_DATA_SERVICE_ERROR_ID = "VDSJ0006E Voice data retrieving error";
	public static final String VOICE_BULK_EXPORT_DATA_SERVICE_SUCCESSFUL_ID = "VDSJ0007I Voice bulk data is exported ";
	public static final String VOICE_BULK_EXPORT_DATA_SERVICE_ERROR_ID = "VDSJ0008E Voice bulk data export error";
	
	/**
	 * The no value of a flag stored as a string.
	 */
	public static final String BOOLEAN_NO = "0";

	public static final String NOTE_ID = "noteid";
	public static final String NOTE_CREATED_BY = "author";
	public static final String NOTE_TITLE = "notetitle";
	public static final String NOTE_CONTENT = "content";
	public static final String NOTE_REFERENCE = "reference";
	public static final String NOTE_ATTACHMENT = "attachment";
	public static final String NOTE_CREATED_BY_ID = "authorid";
	
	public static final String EVIDENCE_ID = "evidenceid";
	public static final String RISK_INDICATOR_ID = "riskindicatorid";
	public static final String RISK_INDICATOR = "riskindicator";
	public static final String EVIDENCE_TYPE = "type";
	public static final String DESCRIPTION = "description";
	public static final String RISK_SCORE = "riskscore";

	public static final String PARTY_ID = "partyid";
	public static final String COMMUNICATION_ID = "communicationId";
	
	/**
	 * These are the same keys that RMSService reads from each lexicon model.
	 */
	public static final String ENTITY_ANNOTATIONS_KEY_ENTITY_TYPE_ID = "entitytypeid";
	public static final String ENTITY_ANNOTATIONS_KEY_ENTITY_TYPE_NAME = "entitytypename";
	

	/**
	 * Private, so the class only serves as a holder of constants.
	 */
	private SIFSExportImportConstants() {
	}

}
