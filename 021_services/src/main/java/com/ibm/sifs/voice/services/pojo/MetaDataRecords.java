/*
 * Per-request holder passed between the ingestion steps. Multipart parsing fills the two part
 * streams. Metadata validation then fills the call date, identifier hash, enriched JSON and audio
 * file name. Later steps read these values to build local and HDFS paths and the Kafka message.
 */
package com.ibm.sifs.voice.services.pojo;

import java.io.InputStream;

public class MetaDataRecords {
	/**
	 * Date part of the call start timestamp, used as a directory level in the local and HDFS
	 * paths.
	 */
	private String callStartDate;
	private String gcidHash;
	/**
	 * Metadata JSON after the GlobalCommIdHash key is added; this string is what gets published.
	 */
	private String jsonRecord;
	private String audioFileName;
	private InputStream metadataStream;
	private InputStream audioStream ;

	
	public String getCallStartDate() {
		return callStartDate;
	}
	public void setCallStartDate(String callStartDate) {
		this.callStartDate = callStartDate;
	}
	public String getGcidHash() {
		return gcidHash;
	}
	public void setGcidHash(String gcidHash) {
		this.gcidHash = gcidHash;
	}
	public String getJsonRecord() {
		return jsonRecord;
	}
	public void setJsonRecord(String jsonRecord) {
		this.jsonRecord = jsonRecord;
	}
	public String getAudioFileName() {
		return audioFileName;
	}
	public void setAudioFileName(String audioFileName) {
		this.audioFileName = audioFileName;
	}
	public InputStream getMetadataStream() {
		return metadataStream;
	}
	public void setMetadataStream(InputStream metadataStream) {
		this.metadataStream = metadataStream;
	}
	public InputStream getAudioStream() {
		return audioStream;
	}
	public void setAudioStream(InputStream audioStream) {
		this.audioStream = audioStream;
	}

}
