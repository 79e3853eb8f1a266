/*
 * Shared string constants for the Cloud9 adaptor. They fall into five groups: multipart part
 * names, field names for the adaptor's own call-record JSON, field names for Cloud9 records,
 * configuration keys, and log message texts. Each is a compile-time constant, so Java copies its
 * value into every class that uses it. A class that uses a constant therefore keeps the old value
 * until it is recompiled as well.
 */
package com.ibm.sifs.voice.services.util;

public class SIFSCloud9AdaptorConstants {

	/**
	 * Two pairs of part names: callRecord and callRecordFile, then the ...FORINGESTION pair
	 * metadata and audiofile. Changing either pair changes the names a multipart body must use.
	 */
	public static final String METADATAPARTNAME = "callRecord";
	public static final String AUDIOFILEPARTNAME = "callRecordFile";

	public static final String METADATAPARTNAMEFORINGESTION = "metadata";
	public static final String AUDIOFILEPARTNAMEFORINGESTION = "audiofile";

	public static final String INITIATOR = "Initiator";
	public static final String CONTACTID = "ContactID";
	public static final String NAME = "Name";

	public static final String DEVICEID = "DeviceID";
	public static final String CALLSTARTTIMESTAMP = "CallStartTimeStamp";
	public static final String CALLENDTIMESTAMP = "CallEndTimeStamp";
	public static final String PARTICIPANTS = "Participants";
	public static final String AUDIOFILENAME = "AudioFileName";
	public static final String GLOBALCOMMID = "GlobalCommId";

	/**
	 * The two values a ContactIDType field can take here are phone and loginname.
	 */
	public static final String CONTACTIDTYPE = "ContactIDType";
	public static final String CONTACTIDTYPEVALUEPHONE = "phone";
	public static final String CONTACTIDTYPEVALUELOGINNAME = "loginname";

	public static final String CLOUD9_USERINFO = "UserInfo";
	public static final String CLOUD9_RECORDINGFILE = "RecordingFile";
	public static final String CLOUD9_USERNAME = "UserName";

	public static final String CLOUD9_STARTTIME = "StartTime";
	public static final String CLOUD9_STOPTIME = "StopTime";
	public static final String CLOUD9_CONNECTEDNUMBER = "ConnectedNumbers";
	public static final String CLOUD9_FARENDCONTACTNAME = "FarEndContactName";
	public static final String CLOUD9_FILENAME = "FileName";
	public static final String CLOUD9_TIMESTAMPFORCALLSTART = "TimeStampForCallStart";
	public static final String CLOUD9_ACTIVITYRECORDS = "ActivityRecords";

	public static final String CLOUD9_ACTIVITYRECORD = "ActivityRecord";
	public static final String CLOUD9_FARENDUSERS = "FarEndUsers";

	/**
	 * If these keys are passed to SIFSCloud9AdaptorConfigurationManager.getValue, that method
	 * returns null for any key found neither in its bundle nor in JNDI.
	 */
	public static final String KEY_INGESTION_URL = "INGESTION_URL";
	public static final String KEY_INGESTION_DIGEST_USER = "INGESTION_DIGEST_USER";
	public static final String KEY_INGESTION_DIGEST_PASSWORD = "INGESTION_DIGEST_PASSWORD";
	public static final String KEY_INGESTION_DIGEST_AUTH_VALUE = "INGESTION_DIGEST_AUTH_VALUE";
	public static final String VOICE_CLOUD9_ADAPTOR_SERVICE_RUNNING_ID = "VCAJ0001I Cloud9 adaptor service is running now";
	public static final String VOICE_CLOUD9_ADAPTOR_SERVICE_SHUTDOWN_ID = "VCAJ0002I Cloud9 adaptor service is shutting down";
	/**
	 * Each ...SUCCESSFUL_ID text ends with a space, so anything added after it stays one word
	 * apart. For example, appending an id gives "...pbx adaptor 42".
	 */
	public static final String VOICE_PBX_CLOUD9_ADAPTOR_SUCCESSFUL_ID = "VCAJ0003I pbx call record has been processed using cloud9 pbx adaptor ";
	public static final String VOICE_PBX_CLOUD9_ADAPTOR_ERROR_ID = "VCAJ0004E pbx call record processing error";

	/**
	 * The message texts and the constant names are kept exactly as written, including their
	 * spelling, because a change to either would break log searches or code that refers to them.
	 */
	public static final String VOICE_SHOUTDOWN_CLOUD9_ADAPTOR_SUCCESSFUL_ID = "VCAJ0005I shoutdown call record has been processed using cloud9 shoutdown adaptor ";
	public static final String VOICE_SHOUTDOWN_CLOUD9_ADAPTOR_ERROR_ID = "VCAJ0006E shoutdown call record processing error";
	public static final String VOICE_RINGDWON_CLOUD9_ADAPTOR_SUCCESSFUL_ID = "VCAJ0007I ringdown call record has been processed using cloud9 ringdown adaptor ";
	public static final String VOICE_RINGDOWN_CLOUD9_ADAPTOR_ERROR_ID = "VCAJ0008E ringdown call record processing error";

	private SIFSCloud9AdaptorConstants() {
		// prevent initialization.
	}

}
