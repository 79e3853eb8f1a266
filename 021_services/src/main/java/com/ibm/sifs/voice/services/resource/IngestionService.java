/*
 * Accepts a two-part multipart upload holding a JSON metadata part and an audio part, then turns
 * it into a stored WAV file and a Kafka message. postFormData keeps both part streams in a
 * per-request MetaDataRecords field. It then runs the steps in a fixed order: validate the
 * metadata, write the audio to a local temp directory, convert it with ffmpeg, copy the result
 * into HDFS and publish the enriched JSON. Each step reads values that an earlier step stored, so
 * the order cannot change. The local temp directory is emptied in a finally block whether the
 * request succeeds or fails, and every failure becomes a 500 response.
 */
package com.ibm.sifs.voice.services.resource;

import com.ibm.sifs.services.common.util.SIException;
import com.ibm.sifs.services.common.util.SIJNDIManager;
import com.ibm.sifs.services.common.util.SIUtil;
import com.ibm.sifs.voice.services.pojo.MetaDataRecords;
import com.ibm.sifs.voice.services.util.AudioExtensionUtility;
import com.ibm.websphere.jaxrs20.multipart.IAttachment;
import com.ibm.websphere.jaxrs20.multipart.IMultipartBody;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.security.UserGroupInformation;
import org.json.JSONObject;

@Path("/voice/v1")
public class IngestionService {

	private static final String CLASS_NAME = IngestionService.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);
	/**
	 * Shared by postFormData, createVoiceMetadataJSON and cleanUpLocalAudioFiles; it is replaced
	 * at the start of each request, and the later steps and the cleanup read what earlier steps
	 * stored in it.
	 */
	private MetaDataRecords metaDataRecds;
	
	/**
	 * Returns 200 with a JSON message on success; on any failure it returns 500 with the
	 * exception's toString() as the body.
	 */
	@POST
	@Path("/ingest")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	public Response postFormData(IMultipartBody multipartBody) {
		
		// start timer
		long startResponseTime = System.nanoTime();

		LOG.entering(CLASS_NAME, "postFormData");

		try {
			List<IAttachment> attachments = multipartBody.getAllAttachments();
			
			LOG.log(Level.FINE, "Attachment size: " + attachments.size());
			
			// More than two attachments are allowed; only the parts named metadata and audiofile
			// are kept.
			if(	attachments.size() < 2) {
		        throw new SIException("The input request should contain 2 attachments. Current request contains " + attachments.size() + " attachment.");				
			}
			
			metaDataRecds = new MetaDataRecords();
			Iterator<IAttachment> itrAttachment = attachments.iterator();
			while(itrAttachment.hasNext()){
				IAttachment attachment = itrAttachment.next();
				if(attachment == null){
					continue;
				}
				DataHandler dataHandler = attachment.getDataHandler();
				InputStream stream = dataHandler.getInputStream();
				MultivaluedMap<String, String> map = attachment.getHeaders();
				
				String contentType = map.getFirst("Content-Type");
				LOG.log(Level.FINE,"contentType : "+contentType);
				
				String contentDisposition = map.getFirst("Content-Disposition");
				// For a header such as form-data; name="metadata"; filename="m.json", the tokens
				// are split on '=' and the value is trimmed with quotes removed. Only a key
				// starting with "name" sets partName, so filename= does not match and partName
				// becomes metadata.
				String[] names = contentDisposition.split(";");
				String partName = null;
				for (String tempName : names) {
					names = tempName.split("=");
					LOG.log(Level.FINE, "tempName: " + tempName);
					if (names != null && names.length > 1) {
						String value = names[1].trim().replaceAll("\"", "");
						if (names[0].trim().startsWith("name")) {
							partName = value;
						}
					}
				}
				// Parts with any other name are ignored, and a later part with the same name
				// replaces the stream kept from an earlier one.
				if (partName.equalsIgnoreCase("metadata")) {
					metaDataRecds.setMetadataStream(stream);
				} else if (partName.equalsIgnoreCase("audiofile")) {
					metaDataRecds.setAudioStream(stream);
				}
			}
			
			// Both streams must be present before processing starts, because the steps below read
			// both.
			if ((metaDataRecds.getMetadataStream() == null) | (metaDataRecds.getAudioStream() == null)) {
				LOG.log(Level.SEVERE, "The multipart request data is invalid. The multipart should conatin two parts, first part as metadata against name=metadata and second part as audiodata against name=audiofile");
				throw new SIException(
						"The multipart request data is invalid. The multipart should conatin two parts, first part as metadata against name=metadata and second part as audiodata against name=audiofile");
			}

			// Validate metadata file received from client
			createVoiceMetadataJSON(metaDataRecds.getMetadataStream());
			
			// store the audio file in local filesystem temporarily
			String audioFileDirectoryPath = saveAudioFiles(metaDataRecds.getAudioStream(), metaDataRecds.getAudioFileName(), metaDataRecds.getCallStartDate(), metaDataRecds.getGcidHash());
		
			// convert the voice file to WAV format
			String convertedAudioFileName = convertVoiceFilesToWavFormat(audioFileDirectoryPath, metaDataRecds.getAudioFileName());
			
			// store the audio file in HDFS filesystem
			persistWavFileToHdfs(metaDataRecds.getCallStartDate(), metaDataRecds.getGcidHash(), audioFileDirectoryPath, convertedAudioFileName);
			
			// put the metadata record in Kafka topic
			putCSVRecordsInsideKafkaTopic(metaDataRecds.getJsonRecord());
			
			LOG.log(Level.FINE, "All the processing is completed, creating response message now. ");

			// stop timer
			LOG.log(Level.INFO, "VDIJ0003I Voice data ingested "
					+ SIUtil.convertNanoToMillSecs(startResponseTime, System.nanoTime()) + " milli seconds");
			// Any failure in the steps above skips this and reaches a catch block, so a 200 means
			// the file was stored in HDFS and the message was published.
			JSONObject responseObject = new JSONObject();
			responseObject.put("message", "The voice data has been converted in WAV format and persisted in filesystem for further processing");
			return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON).entity(responseObject.toString())
					.build();

		} catch (SIException e) {
			// SIException messages were already logged at SEVERE by the step that threw them, so
			// only the error code is logged here.
			LOG.log(Level.INFO, "VDIJ0004E Voice data ingestion error");
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON)
					.entity(e.toString()).build();

		} catch (Exception e) {
			// Any other exception is logged in full here, because no step has logged it yet.
			LOG.log(Level.INFO, "VDIJ0004E Voice data ingestion error");
			LOG.log(Level.SEVERE, "Error : " + e.getMessage(), e);
			LOG.log(Level.SEVERE, "Error happened while processing the request. ");
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON)
					.entity(e.toString()).build();

		} finally {
			// clean up the local audio files
			cleanUpLocalAudioFiles();
			LOG.exiting(CLASS_NAME, "postFormData");
		}
	}

	/**
	 * Empties the per-call temp directory built from the stored call date and hash. cleanDirectory
	 * removes the directory's contents but leaves the directory itself. Any exception, including
	 * one caused by the date or hash never having been set, is swallowed, so cleanup never changes
	 * the response that was already chosen.
	 */
	private void cleanUpLocalAudioFiles() {
		LOG.entering(CLASS_NAME, "cleanUpLocalAudioFiles");

		try {
			LOG.log(Level.FINE, "Started cleaning up the local audio files");
			String userDirPath = System.getProperty("user.dir");

			// Must match the path built in saveAudioFiles; if either changes alone, the wrong
			// directory is cleaned.
			String localDirForAudioFiles = userDirPath + File.separator + "temp" + File.separator + "voice"
					+ File.separator + metaDataRecds.getCallStartDate() + File.separator + metaDataRecds.getGcidHash();
			
			FileUtils.cleanDirectory(new File(localDirForAudioFiles));
			LOG.log(Level.FINE, "Completed cleaning up the local audio files");
		} catch (Exception e) {
			return;
		} finally {
			LOG.exiting(CLASS_NAME, "cleanUpLocalAudioFiles");
		}
	}

	/**
	 * Reads the whole metadata stream as a JSON object and requires CallStartTimeStamp,
	 * GlobalCommId and AudioFileName. It checks the date format and the file extension, adds
	 * GlobalCommIdHash, and stores the derived values in metaDataRecds. For that reason
	 * metaDataRecds must be set before this is called. Any exception inside, including the
	 * SIExceptions thrown here, is rethrown as SIException prefixed with "Unable to parse meta
	 * data.". The stream is always closed.
	 */
	public void createVoiceMetadataJSON(InputStream voiceMetadataJsonStream) throws SIException, IOException {
		LOG.entering(CLASS_NAME, "createVoiceMetadataJSON");
		try {
			// convert received InputStream to String
			String voiceMetadataJsonString = IOUtils.toString(voiceMetadataJsonStream);
			JSONObject jsonObject = new JSONObject(voiceMetadataJsonString);
			// org.json getString throws when the key is missing, which the catch below turns into
			// the parse-error SIException.
			String callStartTimeStamp = jsonObject.getString("CallStartTimeStamp");
			
			if (callStartTimeStamp == null || callStartTimeStamp.isEmpty()) {
				LOG.log(Level.SEVERE, "Invalid meta data CallStartTimeStampis null");
				throw new SIException("Invalid meta data, CallStartTimeStampis null");
			}
						
			// take the date part, expected in yyyy-MM-dd format
			String[] parts = callStartTimeStamp.split(" ");
			// Only the text before the first space is kept, for example "yyyy-MM-dd HH:mm:ss"
			// becomes its date part. The text is used unchanged as a directory name later on.
			String callStartDate = parts[0];
			
			if(!isValidFormat(callStartDate)){
				LOG.log(Level.SEVERE,"Invalid CallStartTimeStamp format. The date should be in yyyy-MM-dd format");
	        	throw new SIException("Invalid call start timestamp format. The date should be in yyyy-MM-dd format");
			}
			
			String gcid = jsonObject.getString("GlobalCommId");
			if (gcid == null || gcid.isEmpty()) {
				LOG.log(Level.SEVERE, "Invalid meta data GlobalCommIdis null");
				throw new SIException("Invalid meta data, GlobalCommIdis null");
			}

			// create gcid hash value 
			String gcidHashValue = SIUtil.getUniqueHash(gcid);

			String audioFileName = jsonObject.getString("AudioFileName");
			if (audioFileName == null || audioFileName.isEmpty()) {
				LOG.log(Level.SEVERE, "Invalid meta data AudioFileNameis null");
				throw new SIException("Invalid meta data, AudioFileNameis null");
			}
			
			// find audio file extension
			String fileExtension = FilenameUtils.getExtension(audioFileName);
			if(!AudioExtensionUtility.hasAudioFileExtensionSupported(fileExtension)){
				LOG.log(Level.SEVERE,"Unsupported file format " + fileExtension + " mentioned in metadata.");
				throw new SIException("Unsupported file format " + fileExtension + " mentioned in metadata.");
			}
			
			// update the json record with gcid hash value
			LOG.log(Level.FINE, "update meta data json with gcid hash value =" + gcidHashValue + " for gcid=" + gcid);
			jsonObject.put("GlobalCommIdHash", gcidHashValue);
			LOG.log(Level.FINE, "meta data to be put in kafka topic= " + jsonObject.toString());
			
			// store all the values in object of metaDataRecds
			metaDataRecds.setCallStartDate(callStartDate);
			// The hash, not the raw identifier, becomes the directory name locally and in HDFS.
			metaDataRecds.setGcidHash(gcidHashValue);
			metaDataRecds.setJsonRecord(jsonObject.toString());
			metaDataRecds.setAudioFileName(audioFileName);
			
		} catch (Exception e) {
			// Also rewraps the SIExceptions thrown above, so callers see one message prefix for
			// every metadata failure.
			LOG.log(Level.SEVERE, "Unable to parse meta data. " + e.getMessage(), e);
			throw new SIException("Unable to parse meta data. " + e.getMessage());
		} finally {
			if (voiceMetadataJsonStream != null)
				voiceMetadataJsonStream.close();
			LOG.exiting(CLASS_NAME, "createVoiceMetadataJSON");
		}
	}
	
	/**
	 * Copies the audio stream to user.dir/temp/voice/<callStartDate>/<gcidHash>/<audioFileName>
	 * and returns the directory, not the file path. The conversion step and the HDFS step both
	 * join that directory with a file name. The input stream is closed whatever the outcome. An
	 * IOException from reading or writing is reported as "Unable to read audio file"; any other
	 * exception is reported as a local persistence failure.
	 */
	private String saveAudioFiles(InputStream stream, String audioFileName, String callStartDate, String gcidHash) throws SIException, IOException {
		LOG.entering(CLASS_NAME, "saveAudioFiles");

		BufferedOutputStream bufferOutputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			String audioFileAbsolutePath = null;
			String userDirPath = System.getProperty("user.dir");

			String downLoadPath = userDirPath + File.separator + "temp" + File.separator + "voice" + File.separator + callStartDate + File.separator + gcidHash;
			LOG.log(Level.FINE, "download path " + downLoadPath);

			// create directory if not exists
			File downloadDirectoryLocation = new File(downLoadPath);
			// mkdirs creates missing parent directories too; its result is only logged, and a
			// failed creation shows up later when the file is opened.
			if (!downloadDirectoryLocation.exists()) {

				// create all non existent directory
				boolean dirCreationResult = downloadDirectoryLocation.mkdirs();

				LOG.log(Level.FINE, "directory creation result is " + downLoadPath + "  " + dirCreationResult);
			}

			// construct the absolute file name
			if (!isInsideDirectory(downloadDirectoryLocation, new File(downloadDirectoryLocation, audioFileName))) {
				// Rejects file names from the metadata that resolve outside the download
				// directory, such as ones containing "..".
				LOG.log(Level.SEVERE, "Invalid audio file name " + audioFileName);
				throw new SIException("Invalid audio file name " + audioFileName);
			}
			audioFileAbsolutePath = downLoadPath + File.separator + audioFileName;
			
			//Writing audio files to local filesystem
			fileOutputStream = new FileOutputStream(audioFileAbsolutePath);
			bufferOutputStream = new BufferedOutputStream(fileOutputStream);
			// Copies in 1024-byte chunks until read returns -1 at end of stream; an empty part
			// produces an empty file.
			int read = 0;
			byte[] bytes = new byte[1024];
			while ((read = stream.read(bytes)) != -1) {
				bufferOutputStream.write(bytes, 0, read);
			}

			LOG.log(Level.FINE, "The audio file saved at " + audioFileAbsolutePath);
			return downLoadPath;
		} catch (IOException ex) {
			LOG.log(Level.SEVERE, "Unable to read audio file. " + ex.getMessage(), ex);
			throw new SIException("Unable to read audio file. " + ex.getMessage());
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Unable to persist audio file in local filesystem. " + ex.getMessage(), ex);
			throw new SIException("Unable to persist audio file in local filesystem. " + ex.getMessage());
		} finally {
			// The buffered stream is closed before the file stream, so buffered bytes are flushed
			// to the file before it closes.
			if (stream != null) {
				stream.close();	
			}
			if (bufferOutputStream != null) {
				bufferOutputStream.close();
			}
			if(fileOutputStream != null){
				fileOutputStream.close();
			}
			LOG.exiting(CLASS_NAME, "saveAudioFiles");
		}
	}

	/**
	 * Opens a new HDFS client with the authenticated configuration and creates <working
	 * dir>/voice/<callStartDate>/<gcidHash>. It then copies the local converted file there under
	 * its final name. The client is closed in finally, and any failure becomes SIException.
	 */
	private void persistWavFileToHdfs(String callStartDate, String gcidHash, String audioFileAbsolutePath, String convertedAudioFileName)
			throws SIException, IOException {
		LOG.entering(CLASS_NAME, "persistWavFileToHdfs");

		FileSystem fs = null;
		try {
			// create a pointer to File System
			fs = FileSystem.newInstance(getHDFSConfiguration());

			// create a directory inside HDFS
			org.apache.hadoop.fs.Path hdfsSrc = new org.apache.hadoop.fs.Path(fs.getWorkingDirectory()
					+ File.separator + "voice" + File.separator + callStartDate + File.separator + gcidHash);
			LOG.log(Level.FINE, "HDFS directory path to be created: " + hdfsSrc);
			// mkdirs also succeeds when the directory already exists; its result is only logged.
			boolean value = fs.mkdirs(hdfsSrc);

			LOG.log(Level.FINE, "HDFS directory " + hdfsSrc + " created successfully: " + value);
			// Set variables to local file path
			org.apache.hadoop.fs.Path audioFileLocalPath = new org.apache.hadoop.fs.Path(
					audioFileAbsolutePath + File.separator + convertedAudioFileName);

			// replace the temporary suffix with the .wav extension
			String updatedFileNameInHdfs = convertedAudioFileName.substring(0,
					convertedAudioFileName.lastIndexOf('_'));
			// The temporary suffix is cut at the last underscore, so "call_temporary.wav" from
			// "call.mp3" is stored as "call.wav". A same-named file in the same call directory is
			// the copy target.
			updatedFileNameInHdfs += ".wav";
			
			org.apache.hadoop.fs.Path absoluteFilePathInHdfs = new org.apache.hadoop.fs.Path(
					hdfsSrc + File.separator + updatedFileNameInHdfs);

			// The local copy is left in place here; cleanUpLocalAudioFiles removes it after the
			// request ends.
			fs.copyFromLocalFile(audioFileLocalPath, absoluteFilePathInHdfs);
			
			LOG.log(Level.FINE, "Audio file copied to HDFS directory successfully.");

		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Unable to persist audio file in HDFS filesystem. " + ex.getMessage(), ex);
			throw new SIException("Unable to persist audio file in HDFS filesystem. " + ex.getMessage());

		} finally {
			if (fs != null) {
				fs.close();
			}
			LOG.exiting(CLASS_NAME, "persistWavFileToHdfs");
		}
	}

	/**
	 * Publishes the enriched metadata JSON string through the producer that the application opened
	 * at startup.
	 */
	private void putCSVRecordsInsideKafkaTopic(String message) throws SIException {

		LOG.entering(CLASS_NAME, "putCSVRecordsInsideKafkaTopic");

		try {

			String kafkaVoiceTopic = "sifs.voice.in";
		
			// A failure is logged here and the same SIException is rethrown unchanged.
			SIFSKafkaProducer.publishMessage(kafkaVoiceTopic, message);

			LOG.log(Level.FINE, "metdata is successfully posted to kafka topic " + kafkaVoiceTopic);

		} catch (SIException ex) {
			LOG.log(Level.SEVERE, "Unable to put CSV records in kafka topic. " + ex.getMessage(), ex);
			throw ex;
		} finally {
			LOG.exiting(CLASS_NAME, "putCSVRecordsInsideKafkaTopic");
		}
	}

	/**
	 * Converts <audioFilePath>/<audioFileName> into "<name without extension>_temporary.wav" in
	 * the same directory and returns that new name, which persistWavFileToHdfs needs. The ffmpeg
	 * output is drained before waiting for the process to exit. A non-zero exit code, an I/O error
	 * or an interrupt becomes SIException.
	 */
	public String convertVoiceFilesToWavFormat(String audioFilePath, String audioFileName) throws SIException {
		LOG.entering(CLASS_NAME, "convertVoiceFilesToWavFormat");

		try {
			String existingAudioFileAbsolutePath = audioFilePath + File.separator + audioFileName;
			// The name is cut at the last dot, for example "a.b.mp3" becomes "a.b_temporary.wav".
			String convertedAudioFileName  = audioFileName.substring(0,audioFileName.lastIndexOf('.')) + "_temporary.wav";
			String convertedAudioFileAbsolutePath = audioFilePath + File.separator + convertedAudioFileName;
			
			File audioDirectory = new File(audioFilePath);
			// Both the source and the target paths are resolved canonically and must stay inside
			// the call directory.
			if (!isInsideDirectory(audioDirectory, new File(existingAudioFileAbsolutePath))
					|| !isInsideDirectory(audioDirectory, new File(convertedAudioFileAbsolutePath))) {
				LOG.log(Level.SEVERE, "Invalid audio file name " + audioFileName);
				throw new SIException("Invalid audio file name " + audioFileName);
			}
			
			// delete existing WAV file if there already
			if ((new File(convertedAudioFileAbsolutePath)).exists()) {	
				// A failed delete is not treated as an error; ffmpeg's -y flag overwrites the
				// target anyway.
				if ((new File(convertedAudioFileAbsolutePath)).delete()) {
					LOG.log(Level.FINE, "Existing " + convertedAudioFileAbsolutePath + " has been deleted.");
				}
			}

			//
			// convert the audio file to mono 8 kHz PCM WAV format with ffmpeg
			//
			Process intermediateConversionProcess = new ProcessBuilder(
					"ffmpeg", "-i", existingAudioFileAbsolutePath, "-ac", "1", "-ar", "8000", "-acodec",
					"pcm_s16le", "-y", convertedAudioFileAbsolutePath).redirectErrorStream(true).start();
			// The process builder above passes each argument separately with no shell, so paths containing
			// spaces reach ffmpeg whole.
			printAudioConversionOutput(intermediateConversionProcess);
			// waitFor runs after the output has been read to end of stream, so ffmpeg cannot block
			// on a full output pipe while this thread waits.
			int exitCode = intermediateConversionProcess.waitFor();
			// A non-zero exit code counts as a failed conversion even if ffmpeg printed no error.
			if (exitCode != 0) {
				LOG.log(Level.SEVERE, "Unable to convert voice file in WAV format. ffmpeg exited with code " + exitCode);
				throw new SIException("Unable to convert voice file in WAV format. ffmpeg exited with code " + exitCode);
			}
			LOG.log(Level.FINE, "audio file conversion to wav format is completed.");

			return convertedAudioFileName;
		} catch (IOException | InterruptedException ex) {
			LOG.log(Level.SEVERE, "Unable to convert voice file in WAV format. " + ex.getMessage(), ex);
			throw new SIException("Unable to convert voice file in WAV format. " + ex.getMessage());
		} finally {
			LOG.exiting(CLASS_NAME, "convertVoiceFilesToWavFormat");
		}
	}

	/**
	 * Drains stdout, which also carries stderr when the process merges them, and then stderr,
	 * logging each line at FINE. Read errors are logged but not rethrown, so only closing the
	 * readers can throw.
	 */
	private void printAudioConversionOutput(Process p) throws IOException {
		LOG.entering(CLASS_NAME, "printAudioConversionOutput");

		//
		// print stdout and stderr of audio conversion process
		//
		BufferedReader readerStdOut = null;
		BufferedReader readerStdErr = null;

		try {
			String line;
			readerStdOut = new BufferedReader(new InputStreamReader(p.getInputStream()));
			line = readerStdOut.readLine();
			while (line != null) {
				LOG.log(Level.FINE, line);
				line = readerStdOut.readLine();
			}

			// With redirectErrorStream(true) the error stream is empty, so this loop ends at once.
			readerStdErr = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			while ((line = readerStdErr.readLine()) != null) {
				LOG.log(Level.FINE, line);
			}
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Unable to write audio conversion output in log" + ex.getMessage(), ex);
		} finally {
			if (readerStdOut != null) {
				readerStdOut.close();
			}
			if (readerStdErr != null) {
				readerStdErr.close();
			}
			LOG.exiting(CLASS_NAME, "printAudioConversionOutput");
		}

	}

	/**
	 * Loads core-site.xml and hdfs-site.xml from the folder named by the
	 * HADOOP_CONF_FOLDER_LOCATION JNDI value. It then sets up the process-wide Hadoop login to
	 * match hadoop.security.authentication. Any other authentication value returns the
	 * configuration without changing the login. Every failure becomes SIException.
	 */
	private Configuration getHDFSConfiguration() throws SIException {
		LOG.entering(CLASS_NAME, "getHDFSConfiguration");
		try {

			Configuration configuration = new Configuration();

			// add hadoop configuration resources
			String hdfsConfDirLoc = SIJNDIManager.getValue("HADOOP_CONF_FOLDER_LOCATION");
			configuration.addResource(new org.apache.hadoop.fs.Path(hdfsConfDirLoc + File.separator + "core-site.xml"));
			configuration.addResource(new org.apache.hadoop.fs.Path(hdfsConfDirLoc + File.separator + "hdfs-site.xml"));
			String hadoopSecurityAuthtication = configuration.get("hadoop.security.authentication");
			LOG.log(Level.FINE, "HDFS Authentication type " + hadoopSecurityAuthtication);

			// Simple authentication runs no credential check: the JNDI user name becomes the
			// process-wide login user for every later HDFS call.
			if (hadoopSecurityAuthtication.equalsIgnoreCase("simple")) {

				LOG.log(Level.FINE, "Using simple authentication to connect HDFS.");

				String hdfsUser = SIJNDIManager.getValue("HDFS_USER");

				UserGroupInformation ugi = UserGroupInformation.createRemoteUser(hdfsUser);
				UserGroupInformation.setConfiguration(configuration);
				UserGroupInformation.setLoginUser(ugi);
			}

			if (hadoopSecurityAuthtication.equalsIgnoreCase("kerberos")) {
				LOG.log(Level.FINE, "Using kerberos authentication to connect HDFS.");

				UserGroupInformation ugi = UserGroupInformation.getLoginUser();

				// only re-login if already logged in with keytab
				if (ugi.isFromKeytab()) {
					// Refreshes the ticket from the keytab when it has expired or is close to
					// expiry; a valid ticket is kept.
					ugi.checkTGTAndReloginFromKeytab();
				} else {
					// The configuration must be set before the keytab login, so the login uses
					// Kerberos settings from the loaded files.
					UserGroupInformation.setConfiguration(configuration);

					String hdfsUser = SIJNDIManager.getValue("HDFS_USER");
					String keyTabFileLocation = SIJNDIManager.getValue("HDFS_KEYTAB_FILE_LOCATION");

					UserGroupInformation.loginUserFromKeytab(hdfsUser, keyTabFileLocation);
				}
			}
			return configuration;

		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Unable to obtain HDFS configuration " + ex.getMessage(), ex);
			throw new SIException("Unable to obtain HDFS configuration. " + ex.getMessage());
		} finally {
			LOG.exiting(CLASS_NAME, "getHDFSConfiguration");
		}
	}
	
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
	 * The trailing separator stops a sibling such as "/tmp/ab/x" from matching the directory
	 * "/tmp/a".
	 */
	private boolean isInsideDirectory(File directory, File file) throws IOException {
		String directoryPath = directory.getCanonicalPath();
		if (!directoryPath.endsWith(File.separator)) {
			directoryPath += File.separator;
		}
		return file.getCanonicalPath().startsWith(directoryPath);
	}
	
	/**
	 * Accepts only text that parses as yyyy-MM-dd and formats back to the identical text.
	 */
	private boolean isValidFormat(String value) {
        String format = "yyyy-MM-dd";
        Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            date = sdf.parse(value);
            // The round trip rejects values that lenient parsing accepts. A one-digit month
            // formats back with a leading zero, and day 30 of month 02 rolls into month 03, so
            // neither matches its input. Trailing text after the date also fails the comparison.
            if (!value.equals(sdf.format(date))) {
                date = null;
            }
        } catch (ParseException e) {
        }
        // A ParseException leaves date null, so unparseable text returns false rather than
        // throwing.
        return date != null;
    }

}
