/*
 * Serves a JSON POST that exports stored call data for a list of communication ids as a single
 * tar.gz archive. The handler looks up call metadata in the database and derives each call's HDFS
 * directory from its start date and a hash of its gcid. For each call whose directory exists, it
 * copies the requested parts into a per-request local staging folder under the process working
 * directory. Those parts are metadata, transcript, audio and analysis, where analysis is built
 * from database annotations and evidences plus tags from Solr. An external tar process then packs
 * the staging folder into the configured archive destination, and the handler returns the archive
 * path. The staging folder is removed whether the export succeeds or fails.
 */
package com.ibm.sifs.voice.services.resource;

import com.ibm.sifs.services.common.util.SIDB2Connection;
import com.ibm.sifs.services.common.util.SIException;
import com.ibm.sifs.services.common.util.SIJNDIManager;
import com.ibm.sifs.services.common.util.SIUtil;
import com.ibm.sifs.voice.services.dao.VoiceDBService;
import com.ibm.sifs.voice.services.pojo.CallMetaData;
import com.ibm.sifs.voice.services.pojo.Evidence;
import com.ibm.sifs.voice.services.util.VoiceSolrUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.security.UserGroupInformation;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The resource keeps only static constants, so each request works with its own local variables and
 * its own uniquely named staging folder.
 */
@Path("/voice/v1")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class BulkExportService  {
	
	/**
	 * Used as the source class name in the entering and exiting trace records that bracket every
	 * method.
	 */
	private static final String CLASS_NAME = BulkExportService.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Expects a body such as
	 * {"exportoptions":["audio","transcript"],"communicationids":["c1","c2"]}. Success returns 200
	 * with archive_file_location set to the absolute archive path. Any failure returns 500 with
	 * result "failure" and the exception message. The servlet request is passed along only for the
	 * entity-name lookups in the analysis export.
	 */
	@POST
	@Path("/bulk")
	@Produces(MediaType.APPLICATION_JSON)
	public Response bulkExport(String jsonContent, @Context HttpServletRequest request) {
		// Start time for the elapsed-milliseconds figure in the VDSJ0007I log line.
		long startResponseTime = System.nanoTime();
		// Stays null until the staging path is built, so the finally block deletes nothing when
		// the request fails earlier, for example on unparsable JSON.
		String voiceBulkExportBasePath = null;
		LOG.entering(CLASS_NAME, "bulkExport");
		
		try {
			// Fails with an SIException, answered as 500, before any parsing or database work when
			// the configured archive destination is not an existing directory.
			validateBulkExportPath();

			JSONObject jsonObject = new JSONObject(jsonContent);
			// getJSONArray throws a JSONException when a key is absent or is not an array, and the
			// generic catch turns that into a 500.
			JSONArray exportOptions = jsonObject.getJSONArray("exportoptions");
			JSONArray communicationids = jsonObject.getJSONArray("communicationids");
			
			if(exportOptions == null || communicationids == null) {
				LOG.log(Level.FINE, "invalid input json");
				throw new SIException("invalid input json");
			}
			
			// Options are kept exactly as sent. Later matching against all, metadata, transcript,
			// audio and analysis ignores case, and unrecognised strings are ignored unless none of
			// the options match.
			List<String> exportOptionsList = new ArrayList<String>();
			for (int i = 0; i < exportOptions.length(); i++) {
			    exportOptionsList.add(exportOptions.getString(i));
			}
			
			LOG.log(Level.FINE, "communication ids list size " + communicationids.length());
			// Builds a comma-separated list of quoted ids for the database lookup; for example,
			// ["a","b'c"] becomes 'a','b''c',.
			StringBuffer commIdListBuffer = new StringBuffer();
			for (int i = 0; i < communicationids.length(); i++)
			{
				commIdListBuffer.append("'");
				// quotes are doubled so an id cannot end the SQL string literal
				commIdListBuffer.append(String.valueOf(communicationids.get(i)).replace("'", "''"));
				commIdListBuffer.append("'");
				commIdListBuffer.append(",");
			}

			String commIdListString = commIdListBuffer.toString();
			// Drops the trailing comma, so 'a','b''c', becomes 'a','b''c'. With an empty
			// communicationids array, lastIndexOf returns -1, substring throws, and the request
			// ends in a 500.
			String commIdListStringValues = commIdListString.substring(0, commIdListString.lastIndexOf(','));

			// Each returned CallMetaData supplies the gcid, the call start date and the
			// communication id that drive the per-call export below.
			List<CallMetaData> callMetaDataObjList = VoiceDBService.getMultipleCommMappingDetails(SIDB2Connection.getConnection(), commIdListStringValues);

			// The folder and archive names hash the timestamp together with a random UUID, so
			// each request gets its own names.
			String uniqueFolderNameForIndividualBulkExport = SIUtil.getUniqueHash(obtainCurrentDateTime() + UUID.randomUUID().toString());
			// The archive shares the folder's hash, so the archive file is named <hash>.tar.gz.
			String uniqueArchiveFileNameForIndividualBulkExport = uniqueFolderNameForIndividualBulkExport;

			// The staging area is <user.dir>/voice_bulk_export/<hash>, relative to the server
			// process's working directory; mkdirs also creates voice_bulk_export if it is missing.
			String userDirPath = System.getProperty("user.dir");
			voiceBulkExportBasePath = (userDirPath + File.separator + "voice_bulk_export")+File.separator+uniqueFolderNameForIndividualBulkExport;
			LOG.log(Level.FINE, "Bulk export path " + voiceBulkExportBasePath);
			
			File bulkExportDirectoryLocation = new File(voiceBulkExportBasePath);
			if (!bulkExportDirectoryLocation.exists()) {
				boolean dirCreationResult = bulkExportDirectoryLocation.mkdirs();
				LOG.log(Level.FINE,"directory creation result is " + voiceBulkExportBasePath + "  " + dirCreationResult);
			}

			// For each call, the HDFS directory is <callStartDate>/<hash of gcid> beneath
			// voice_archive in the HDFS working directory. Calls whose directory is missing are
			// skipped and contribute nothing to the archive.
			for(CallMetaData callMetaDataObject : callMetaDataObjList) {
				//get hash of gcid, concatenate it with call date to decide the data directory
				String gcid = callMetaDataObject.getGcid();
				String gcidHashValue = SIUtil.getUniqueHash(gcid);
				String callStartDate = callMetaDataObject.getCallStartDate();
				String hdfsRelativePath = callStartDate+File.separator+gcidHashValue;
				String communinacationId = callMetaDataObject.getCommunicationid();

				if(validateHdfsPathExists(hdfsRelativePath)) {
					// Each exported call gets its own subfolder named by its communication id, so
					// same-named files such as metadata.json from different calls stay apart.
					String individualCallDetailsDirectoryPathInLocal = voiceBulkExportBasePath+File.separator+callMetaDataObject.getCommunicationid();
					LOG.log(Level.FINE,"individual call details path " + individualCallDetailsDirectoryPathInLocal);

					File downloadDirectoryLocation = new File(individualCallDetailsDirectoryPathInLocal);
					if (!downloadDirectoryLocation.exists()) {
						boolean dirCreationResult = downloadDirectoryLocation.mkdirs();
						LOG.log(Level.FINE,"directory creation result is " + individualCallDetailsDirectoryPathInLocal + "  " + dirCreationResult);
					}



					// A failure for any single call raises an SIException that aborts the whole
					// export. This includes the case where no export option is recognised.
					readFilesFromHdfs(exportOptionsList, hdfsRelativePath, individualCallDetailsDirectoryPathInLocal, communinacationId, request);
				}
			}

			// This is the same JNDI key that validateBulkExportPath checked at the start of the
			// request.
			String archiveFileDestinationLocation = SIJNDIManager.getValue("VOICE_BULK_EXPORT_ARCHIVE_FILE_DESTINATION");
			
			String archiveFileNameWithExtension = uniqueArchiveFileNameForIndividualBulkExport+".tar.gz";
			String archiveFileAbsolutePath=archiveFileDestinationLocation+File.separator+archiveFileNameWithExtension;
			// The archive is written straight into the destination directory. Only the staging
			// folder is deleted afterwards; the archive remains.
			createArchiveFile(voiceBulkExportBasePath, archiveFileAbsolutePath);

			JSONObject responseObject = new JSONObject();
			responseObject.put("archive_file_location", archiveFileAbsolutePath);
			LOG.log(Level.FINE,"All the processing is completed, creating response message now. ");

			LOG.log(Level.INFO, "VDSJ0007I Voice bulk data is exported "
					+ SIUtil.convertNanoToMillSecs(startResponseTime, System.nanoTime()) + " milli seconds");
			
			return Response.ok().type(MediaType.APPLICATION_JSON).entity(responseObject.toString()).build();
		} catch (SIException serviceEx) {
			LOG.log(Level.INFO, "VDSJ0008E Voice bulk data export error");
			JSONObject obj = new JSONObject();
			obj.put("result","failure");
			obj.put("message",serviceEx.getMessage());

			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.type(MediaType.APPLICATION_JSON).entity(obj.toString()).build();
		} catch (Exception e) {
			LOG.log(Level.INFO, "VDSJ0008E Voice bulk data export error");
			LOG.log(Level.SEVERE, "Error : " + e.getMessage(), e);
			LOG.log(Level.SEVERE,"Error happened while processing the request. ");
			
			JSONObject obj = new JSONObject();
			obj.put("result","failure");
			obj.put("message",e.getMessage());

			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.type(MediaType.APPLICATION_JSON).entity(obj.toString()).build();
		} finally {
			// The cleanup runs on success and on failure, so staging folders never accumulate
			// under voice_bulk_export once the path has been assigned.
			if (voiceBulkExportBasePath != null) {
				cleanUpLocalFileandFolder(voiceBulkExportBasePath);
			}
			LOG.exiting(CLASS_NAME, "bulkExport");
		}

	}
	
	/**
	 * isDirectory is false both for a missing path and for a regular file, and both cases reject
	 * the request.
	 */
	private void validateBulkExportPath() throws SIException {
		File file = new File(SIJNDIManager.getValue("VOICE_BULK_EXPORT_ARCHIVE_FILE_DESTINATION"));
		if (!file.isDirectory())
			throw new SIException("a valid directory path has not been defined for bulk export archive");
	}
	
	/**
	 * Returns the current time at second precision, used only as hash input. A new
	 * SimpleDateFormat per call means concurrent requests share no formatter, which matters
	 * because SimpleDateFormat is not thread-safe.
	 */
	private String obtainCurrentDateTime() {
		LOG.entering(CLASS_NAME, "obtainCurrentDateTime");
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = new Date();
		LOG.exiting(CLASS_NAME, "obtainCurrentDateTime");
		return dateFormat.format(date);
		
	}
	
	/**
	 * Deletes the staging folder recursively. Any failure is swallowed, so cleanup can never
	 * change the response already chosen.
	 */
	private void cleanUpLocalFileandFolder(String localDirForArchiveFiles) {
		LOG.entering(CLASS_NAME, "cleanUpLocalFileandFolder");
		try{
			LOG.log(Level.FINE, "Started cleaning up the local folder used to create archive");
			
			FileUtils.deleteDirectory(new File(localDirForArchiveFiles));
			
			LOG.log(Level.FINE,"Completed cleaning up the local folder");
		} catch(Exception e) {
			return;
		} finally {
			LOG.exiting(CLASS_NAME, "cleanUpLocalFileandFolder");
		}		
	}
	
	/**
	 * Runs tar in a child process. -C switches into the staging folder, so entries are stored
	 * relative to it as ./<communicationid>/...; z gzips the archive and v lists each file on
	 * stdout. A non-zero exit code, or any exception including interruption while waiting, is
	 * rethrown as an SIException.
	 */
	public void createArchiveFile(String voiceBulkExportBasePath, String archiveFileAbsolutePath) throws SIException {
		LOG.entering(CLASS_NAME, "createArchiveFile");
		try{
			String archiveCommand="tar -C "+voiceBulkExportBasePath+" -zcvf "+archiveFileAbsolutePath+" .";
			
			LOG.log(Level.FINE,"Command used to create archive: " + archiveCommand);

			Process archiveCreationProcess = Runtime.getRuntime().exec(archiveCommand);
			
			// the output is drained first so a full pipe cannot block the process
			printArchiveCreationProcessOutput(archiveCreationProcess);
			
			int archiveExitCode = archiveCreationProcess.waitFor();
			if (archiveExitCode != 0) {
				throw new SIException("Archive command exited with code " + archiveExitCode);
			}

			LOG.log(Level.FINE,"The archive file has been created and placed at "+archiveFileAbsolutePath);

		} catch(Exception ex) {
			LOG.log(Level.SEVERE,"Unable to create archive file "+ ex.getMessage(), ex);
			throw new SIException("Unable to create archive file "+ ex.getMessage());
		}finally{
			LOG.exiting(CLASS_NAME, "createArchiveFile");
		}
	}
	
	/**
	 * Reads stdout to its end, then stderr, logging every line at FINE. Read errors are logged and
	 * swallowed, and only a failure while closing the readers propagates as an IOException.
	 */
	private void printArchiveCreationProcessOutput(Process process) throws IOException {
		LOG.entering(CLASS_NAME, "printArchiveCreationProcessOutput");

		BufferedReader readerStdOut = null;
		BufferedReader readerStdErr = null;

		try{
			
			readerStdOut = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line = readerStdOut.readLine();

			while (line != null)
			{
				LOG.log(Level.FINE,line);
				line = readerStdOut.readLine();
			} 

			readerStdErr = new BufferedReader(new InputStreamReader(process.getErrorStream()));

			line = readerStdErr.readLine();
			while (line != null) {
				LOG.log(Level.FINE,line);
				line = readerStdErr.readLine();
			} 

		} catch (Exception ex) {
			//Not throwing exception as failing to log the output does not affect the archive.  
			LOG.log(Level.SEVERE,"Unable to write audio conversion output in log" + ex.getMessage(), ex);
		} finally{
			if(readerStdOut != null){
				readerStdOut.close();
			}

			if(readerStdErr != null){
				readerStdErr.close();
			}

			LOG.exiting(CLASS_NAME, "printArchiveCreationProcessOutput");
		}
	}
	
	/**
	 * Opens a fresh FileSystem for the check and always closes it. Returns false only when exists
	 * reports the path absent. If creating the configuration or filesystem, or the check itself,
	 * throws, the method returns true.
	 */
	private boolean validateHdfsPathExists(String hdfsRelativePath) throws IOException {
		LOG.entering(CLASS_NAME, "validateHdfsPathExists");
		FileSystem fs = null;

		try {
			fs = FileSystem.newInstance(getHDFSConfiguration());
			org.apache.hadoop.fs.Path hdfsSrc = new org.apache.hadoop.fs.Path(fs.getWorkingDirectory() +File.separator +"voice_archive"+File.separator+ hdfsRelativePath);
			
			if (!fs.exists(hdfsSrc)) {
				LOG.log(Level.SEVERE,"Unable to access hdfs location" + hdfsSrc);
				return false;
			}
		} catch (Exception e) {
			return true;
		} finally {
			if(fs != null)
				fs.close();
			
			LOG.exiting(CLASS_NAME, "validateHdfsPathExists");
		}
		
		return true;
	}
	

	/**
	 * Copies the requested parts of one call from HDFS into its local folder. The boolean
	 * arguments to copyToLocalFile are delSrc=false, which keeps the HDFS source, and
	 * useRawLocalFileSystem=true, which writes no .crc checksum files next to the copies.
	 */
	@SuppressWarnings("deprecation")
	private void readFilesFromHdfs(List<String> exportOptionsList, String hdfsRelativePath, String bulkExportLocalDirectoryPath, String communinacationId, HttpServletRequest request) throws SIException, IOException{
		LOG.entering(CLASS_NAME, "readFilesFromHdfs");

		FileSystem fs = null;
		
		try {
			
			
			fs = FileSystem.newInstance(getHDFSConfiguration());
			org.apache.hadoop.fs.Path hdfsSrc = new org.apache.hadoop.fs.Path(fs.getWorkingDirectory() +File.separator +"voice_archive"+File.separator+ hdfsRelativePath);

			org.apache.hadoop.fs.Path bulkExportLocalPathDst=new org.apache.hadoop.fs.Path(bulkExportLocalDirectoryPath);

			// Set to false by each recognised branch; "all" triggers every branch.
			boolean noValidExportOptionIsProvided = true;
			
			if(containsCaseInsensitive("all", exportOptionsList) || containsCaseInsensitive("metadata", exportOptionsList)) {
				noValidExportOptionIsProvided=false;
				
				org.apache.hadoop.fs.Path metadataHDFSPath=new org.apache.hadoop.fs.Path(hdfsSrc+File.separator+"metadata.json");
				fs.copyToLocalFile(false, metadataHDFSPath, bulkExportLocalPathDst,true);
			}
			
			// The transcript and audio branches fetch metadata.json again, so it is present
			// whichever part is requested alone.
			if(containsCaseInsensitive("all", exportOptionsList) || containsCaseInsensitive("transcript", exportOptionsList)){
				noValidExportOptionIsProvided=false;
				
				org.apache.hadoop.fs.Path metadataHDFSPath=new org.apache.hadoop.fs.Path(hdfsSrc+File.separator+"metadata.json");
				fs.copyToLocalFile(false, metadataHDFSPath, bulkExportLocalPathDst,true);
				
				org.apache.hadoop.fs.Path transcriptdataHDFSPath=new org.apache.hadoop.fs.Path(hdfsSrc+File.separator+"transcript.txt");
				if(fs.exists(transcriptdataHDFSPath)) {
					fs.copyToLocalFile(false, transcriptdataHDFSPath, bulkExportLocalPathDst,true);
					// The raw transcript is converted to speakerwise-transcript.txt and then
					// deleted, so only the speaker-wise version reaches the archive.
					createSpeakerwiseTranscriptText(bulkExportLocalDirectoryPath);
				} else {
					LOG.log(Level.INFO, transcriptdataHDFSPath + " does not exist for communication id " + communinacationId);
				}
			}
			
			if(containsCaseInsensitive("all", exportOptionsList) || containsCaseInsensitive("audio", exportOptionsList)){
				noValidExportOptionIsProvided=false;
				
				org.apache.hadoop.fs.Path metadataHDFSPath=new org.apache.hadoop.fs.Path(hdfsSrc+File.separator+"metadata.json");
				fs.copyToLocalFile(false, metadataHDFSPath, bulkExportLocalPathDst,true);
				
				// The audio file name comes from the AudioFileName key of the local metadata.json
				// copied just above, which is why the metadata copy must come first in this
				// branch.
				String audioFileName = retrieiveAudioFileNameFromMetadata(bulkExportLocalDirectoryPath);
				
				org.apache.hadoop.fs.Path audiodataHDFSPath=new org.apache.hadoop.fs.Path(hdfsSrc+File.separator+audioFileName);
				if(fs.exists(audiodataHDFSPath)){
					fs.copyToLocalFile(false, audiodataHDFSPath, bulkExportLocalPathDst,true);
				} else {
					LOG.log(Level.INFO, audiodataHDFSPath + " does not exist for communication id " + communinacationId);
				}
			}

			// Writes communicationanalysis.json with three arrays: annotations, each enriched with
			// entitytypename; evidences; and tags. Missing annotations or tags become empty
			// arrays.
			if(containsCaseInsensitive("all", exportOptionsList) || containsCaseInsensitive("analysis", exportOptionsList)){
				noValidExportOptionIsProvided=false;
				
				JSONObject commAttribJsonObj=new JSONObject();
				JSONArray updatedAnnotationsArray = new JSONArray();
				
				// A null result from the database leaves the annotations array empty.
				JSONObject entityJsonObject = VoiceDBService.getExistingAnnotationsOfACommunication(SIDB2Connection.getConnection(), communinacationId);
				
				if(entityJsonObject != null) {
					JSONArray annotationsArray = entityJsonObject.getJSONArray("annotations");

					int annotationArraySize = annotationsArray.length();
					for(int count = 0; count < annotationArraySize; count++) {
						JSONObject entityJsonObj = annotationsArray.getJSONObject(count);
						Long entityTypeId = entityJsonObj.getLong("entitytypeid");
						String entityTypeName = VoiceDBService.getEntityName(entityTypeId, request);
						
						entityJsonObj.put("entitytypename", entityTypeName);

						updatedAnnotationsArray.put(entityJsonObj);
					}
				}

				commAttribJsonObj.put("annotations", updatedAnnotationsArray);
				
				List<Evidence> evidenceList = VoiceDBService.getCommunicationEvidences(SIDB2Connection.getConnection(), communinacationId);
				JSONArray evidenceJSONArray = new JSONArray();
				for(Evidence evidence:evidenceList) {
					evidenceJSONArray.put(evidence.getJSON());
				}
				commAttribJsonObj.put("evidences", evidenceJSONArray);

				JSONArray tagsJSONArray=new JSONArray();
				// Null when Solr returns nothing, no document matches, or the document has no
				// commtags field.
				JSONArray tagsJSONArrayFromSolr=getCommunicationTags(communinacationId);
				if(tagsJSONArrayFromSolr!=null) {
					tagsJSONArray=tagsJSONArrayFromSolr;
				}
				commAttribJsonObj.put("tags", tagsJSONArray);

				String communicationAttributeFileInLocal = bulkExportLocalDirectoryPath+File.separator+"communicationanalysis.json";
				writeJSONObjectFileInLocal(communicationAttributeFileInLocal, commAttribJsonObj);
			}
			
			// Checked after all branches, so an option list containing only unrecognised values,
			// such as ["video"], fails here, and so does an empty list.
			if(noValidExportOptionIsProvided){
				LOG.log(Level.FINE,"No valid export option has been provided.");
				throw new SIException("No valid export option has been provided.");
			}

			LOG.log(Level.FINE,"Files copied to local directory successfully.");
		} catch(Exception ex) {
			LOG.log(Level.SEVERE,"Unable to copy file to local directory. "+ex.getMessage(), ex);
			throw new SIException("Unable to copy file to local directory. "+ex.getMessage());
		}finally{
			if(fs!=null){fs.close();}
			LOG.exiting(CLASS_NAME, "readFilesFromHdfs");
		}
	}
	
	/**
	 * Queries Solr for the comm document with this commid, asking only for the commtags field, and
	 * returns the first document's commtags.
	 */
	public JSONArray getCommunicationTags(String communicationId) throws ParseException{
		LOG.entering(CLASS_NAME, "getCommunicationTags");

		// The id is escaped so characters such as ':' or spaces are matched literally instead of
		// being read as query syntax.
		String solrSearchString="wt=json&fl=commtags&q=doctype:comm AND commid:"+escapeSolrQueryChars(String.valueOf(communicationId));		
		JSONObject solrResponse=VoiceSolrUtil.searchInSolr(solrSearchString);

		if(solrResponse!=null){
			JSONObject response = solrResponse.getJSONObject("response");
			JSONArray docs = response.getJSONArray("docs");
			if(docs.length() > 0){
				JSONObject commJSON = docs.getJSONObject(0);
				JSONArray commTagsArray = commJSON.optJSONArray("commtags");

				return commTagsArray;
			}			
		}
		
		return null;
	}
	
	/**
	 * Puts a backslash before each listed query metacharacter and each whitespace character; for
	 * example, a b(1) becomes a\ b\(1\).
	 */
	private static String escapeSolrQueryChars(String value) {
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			if ("\\+-!():^[]\"{}~*?|&;/".indexOf(c) >= 0 || Character.isWhitespace(c)) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
	
	/**
	 * The parameter is the call's local directory, not the file itself; metadata.json is read from
	 * inside it. A missing AudioFileName key throws and becomes an SIException.
	 */
	private String retrieiveAudioFileNameFromMetadata(String metadataFilePath) throws SIException {
		LOG.entering(CLASS_NAME, "retrieiveAudioFileNameFromMetadata");

		try {
			String metadataFileLocation = metadataFilePath+File.separator+"metadata.json";
			String metadataFileString;
			try (InputStream metadataFileStream = new FileInputStream(metadataFileLocation)) {
				// The single-argument IOUtils.toString decodes with the platform default charset.
				metadataFileString = IOUtils.toString(metadataFileStream);
			}
			JSONObject jsonObject = new JSONObject(metadataFileString);
			String audioFileName = jsonObject.getString("AudioFileName");

			return audioFileName;
		} catch (Exception e) {
			LOG.log(Level.SEVERE, e.getMessage(), e);
			throw new SIException(e.getMessage());
		}finally {
			LOG.exiting(CLASS_NAME, "retrieiveAudioFileNameFromMetadata");
		}
	}
	
	/**
	 * Loads core-site.xml and hdfs-site.xml from the configured folder. For simple authentication
	 * it sets the login user to HDFS_USER; for Kerberos it either renews the existing keytab login
	 * or logs in from HDFS_KEYTAB_FILE_LOCATION. Other values leave the login unchanged. These
	 * UserGroupInformation calls change the JVM-wide login user, which every request shares.
	 */
	private Configuration getHDFSConfiguration() throws SIException {
		LOG.entering(CLASS_NAME, "getHDFSConfiguration");

		try {
			Configuration configuration = new Configuration();
			
			String hdfsConfDirLoc=SIJNDIManager.getValue("HADOOP_CONF_FOLDER_LOCATION");
			configuration.addResource(new org.apache.hadoop.fs.Path(hdfsConfDirLoc+File.separator+"core-site.xml"));
			configuration.addResource(new org.apache.hadoop.fs.Path(hdfsConfDirLoc+File.separator+"hdfs-site.xml"));

			String hadoopSecurityAuthtication = configuration.get("hadoop.security.authentication");
			LOG.log(Level.FINE, "HDFS Authentication type "+hadoopSecurityAuthtication);
			
			if(hadoopSecurityAuthtication.equalsIgnoreCase("simple")){
				LOG.log(Level.FINE, "Using simple authentication to connect HDFS.");
				String hdfsUser = SIJNDIManager.getValue("HDFS_USER");
				UserGroupInformation ugi = UserGroupInformation.createRemoteUser(hdfsUser);
				UserGroupInformation.setConfiguration(configuration);	
				UserGroupInformation.setLoginUser((ugi));
			}

			if(hadoopSecurityAuthtication.equalsIgnoreCase("kerberos")){
				LOG.log(Level.FINE, "Using kerberos authentication to connect HDFS.");
				UserGroupInformation ugi = UserGroupInformation.getLoginUser();
				// checkTGTAndReloginFromKeytab logs in again only when the current ticket needs
				// renewal.
				if(ugi.isFromKeytab()){
					ugi.checkTGTAndReloginFromKeytab();
				}else{
					UserGroupInformation.setConfiguration(configuration);	
					String hdfsUser = SIJNDIManager.getValue("HDFS_USER");
					String keyTabFileLocation = SIJNDIManager.getValue("HDFS_KEYTAB_FILE_LOCATION");
					UserGroupInformation.loginUserFromKeytab(hdfsUser, keyTabFileLocation);
				}
			}
			
			return configuration;
		} catch(Exception ex) {
			LOG.log(Level.SEVERE,"Unable to obtain HDFS configuration "+ ex.getMessage(), ex);
			throw new SIException("Unable to obtain HDFS configuration. "+ ex.getMessage());
		} finally {
			LOG.exiting(CLASS_NAME, "getHDFSConfiguration");
		}
	}
	
	/**
	 * Flattens the transcript JSON into one entry per spoken line. For example,
	 * {"allUtterances":[{"utteranceStart":1.5,"utteranceEnd":4.0,"utterances":[{"SpeakerId":2,"Utterance":"hello"}]}]}
	 * becomes [{"Speaker":"Speaker 2","Speech":"hello","starttime":1.5,"endtime":4.0}]. Every line
	 * in a group takes that group's start and end times.
	 */
	private void createSpeakerwiseTranscriptText(String transcriptFileDirectoryPathInLocal) throws SIException{
		LOG.entering(CLASS_NAME, "createSpeakerwiseTranscriptText");

		try {
			String transcriptFile = transcriptFileDirectoryPathInLocal+File.separator+"transcript.txt";
			String transcriptFileString;
			try (InputStream transcriptFileStream = new FileInputStream(transcriptFile)) {
				transcriptFileString = IOUtils.toString(transcriptFileStream);
			}

			JSONObject inpJson = new JSONObject(transcriptFileString);
			JSONArray speechResults = new JSONArray();

			JSONArray arrayOfUtterances = inpJson.getJSONArray("allUtterances");
			for (int i = 0; i < arrayOfUtterances.length(); i++) {
				JSONObject eachUtterance = arrayOfUtterances.getJSONObject(i);
				JSONArray arrayOfSpeech = eachUtterance.getJSONArray("utterances");

				if(arrayOfSpeech.length() > 0){
					for(int k=0;k< arrayOfSpeech.length();k++){
						JSONObject inpSpeech = arrayOfSpeech.getJSONObject(k);
						JSONObject outSpeechLine = new JSONObject();
						outSpeechLine.put("Speaker", "Speaker "+inpSpeech.getLong("SpeakerId"));
						outSpeechLine.put("Speech", inpSpeech.getString("Utterance")); 
						outSpeechLine.put("starttime", eachUtterance.getDouble("utteranceStart"));
						outSpeechLine.put("endtime", eachUtterance.getDouble("utteranceEnd"));

						speechResults.put(outSpeechLine);
					}
				}
			}
			LOG.log(Level.FINE, "result:"+ speechResults);

			String speakerWiseTranscriptFile = transcriptFileDirectoryPathInLocal+File.separator+"speakerwise-transcript.txt";
			writeJSONArrayFileInLocal(speakerWiseTranscriptFile, speechResults);

			// The raw transcript is deleted only after the speaker-wise file has been written. A
			// failed delete leaves it in place and is not reported.
			File itemToBeDeleted = new File(transcriptFile);
			if(itemToBeDeleted.delete()) {
				LOG.log(Level.FINE, "Existing " + transcriptFile + " has been deleted." );
			}
		} catch (Exception ex) {
			LOG.log(Level.SEVERE,"Unable to parse trascript file "+ ex.getMessage(), ex);
			throw new SIException("Unable to parse trascript file" + ex.getMessage());
		} finally {
			LOG.exiting(CLASS_NAME, "createSpeakerwiseTranscriptText");
		}
	}
	
	/**
	 * Linear scan that returns true at the first element equal to the value when case is ignored.
	 */
	private boolean containsCaseInsensitive(String value, List<String> values){
	    for(String item : values) {
	        if (item.equalsIgnoreCase(value)){
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Writes the array indented by one space per level. FileWriter replaces any existing file and
	 * uses the platform default charset.
	 */
	private void writeJSONArrayFileInLocal(String filePathInLocal, JSONArray jsonArrayContent) throws SIException {
		try (FileWriter fw = new FileWriter(filePathInLocal)) {
			fw.write(jsonArrayContent.toString(1));
		} catch (Exception ex) {
			LOG.log(Level.SEVERE,"Unable to create local file  "+ ex.getMessage(), ex);
			throw new SIException("Unable to create local file" + ex.getMessage());
		}
	}
	
	/**
	 * Object counterpart of the array writer, used for communicationanalysis.json, with the same
	 * overwrite and charset behaviour.
	 */
	private void writeJSONObjectFileInLocal(String filePathInLocal, JSONObject jsonObjectContent) throws SIException {
		try (FileWriter fw = new FileWriter(filePathInLocal)) {
			fw.write(jsonObjectContent.toString(1));
		} catch (Exception ex) {
			LOG.log(Level.SEVERE,"Unable to create local file  "+ ex.getMessage(), ex);
			throw new SIException("Unable to create local file" + ex.getMessage());
		}
	}
}
