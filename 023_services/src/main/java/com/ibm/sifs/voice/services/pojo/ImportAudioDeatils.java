package com.ibm.sifs.voice.services.pojo;

/**
 * Holds only an audio file name; nothing here checks or normalises it.
 */
public class ImportAudioDeatils {
	
	/**
	 * Name of the audio file
	 */
	private String audioFileName;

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
}
