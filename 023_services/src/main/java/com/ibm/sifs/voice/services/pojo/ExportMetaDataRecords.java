package com.ibm.sifs.voice.services.pojo;

import java.io.InputStream;

/**
 * Collects the parts of one export request. Each stream is read once by the service, which closes
 * it. callStartDate, gcidHash and audioFileName come from the metadata part and stay null until it
 * is parsed.
 */
public class ExportMetaDataRecords {
	
	private String callStartDate;
	private String gcidHash;
	/**
	 * Used as the HDFS file name for the audio part.
	 */
	private String audioFileName;
	private InputStream metadataStream;
	private InputStream audioStream;
	private InputStream utteranceStream;
	/**
	 * @return the callStartDate
	 */
	public String getCallStartDate() {
		return callStartDate;
	}
	/**
	 * @param callStartDate the callStartDate to set
	 */
	public void setCallStartDate(String callStartDate) {
		this.callStartDate = callStartDate;
	}
	/**
	 * @return the gcidHash
	 */
	public String getGcidHash() {
		return gcidHash;
	}
	/**
	 * @param gcidHash the gcidHash to set
	 */
	public void setGcidHash(String gcidHash) {
		this.gcidHash = gcidHash;
	}
	/**
	 * @return the audioFileName
	 */
	public String getAudioFileName() {
		return audioFileName;
	}
	/**
	 * @param audioFileName the audioFileName to set
	 */
	public void setAudioFileName(String audioFileName) {
		this.audioFileName = audioFileName;
	}
	/**
	 * @return the metadataStream
	 */
	public InputStream getMetadataStream() {
		return metadataStream;
	}
	/**
	 * @param metadataStream the metadataStream to set
	 */
	public void setMetadataStream(InputStream metadataStream) {
		this.metadataStream = metadataStream;
	}
	/**
	 * @return the audioStream
	 */
	public InputStream getAudioStream() {
		return audioStream;
	}
	/**
	 * @param audioStream the audioStream to set
	 */
	public void setAudioStream(InputStream audioStream) {
		this.audioStream = audioStream;
	}
	/**
	 * @return the utteranceStream
	 */
	public InputStream getUtteranceStream() {
		return utteranceStream;
	}
	/**
	 * @param utteranceStream the utteranceStream to set
	 */
	public void setUtteranceStream(InputStream utteranceStream) {
		this.utteranceStream = utteranceStream;
	}
	
	

}
