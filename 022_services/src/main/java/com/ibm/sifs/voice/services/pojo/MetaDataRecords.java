/*
 * A mutable holder for one call record: a metadata stream, an audio stream and the metadata's JSON
 * text. It never opens, reads or closes the streams, so whoever sets them keeps that job.
 */
package com.ibm.sifs.voice.services.pojo;

import java.io.InputStream;

public class MetaDataRecords {

private InputStream metadataStream;
private InputStream audioStream;
private String originalMetadataJson;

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
public String getOriginalMetadataJson() {
	return originalMetadataJson;
}
public void setOriginalMetadataJson(String originalMetadataJson) {
	this.originalMetadataJson = originalMetadataJson;
}

}
