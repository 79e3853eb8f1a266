/*
 * Serves two HTTP GET endpoints that return a call's archived voice data from HDFS. importFormData
 * looks up a communication id in the database, hashes the call's gcid, and builds the relative
 * path "<callStartDate>/<hash>" under "voice_archive" in the HDFS working directory. It then reads
 * metadata.json and transcript.txt from there and returns them as one JSON object, together with
 * an audio URL. importAudioData takes that same date and hash straight from the URL, reads
 * AudioFileName from metadata.json into the shared field importMetaDataRecds, and streams the
 * named file. Every HDFS helper gets its Configuration from getHDFSConfiguration, which can also
 * change the JVM-wide Hadoop login user.
 */
package com.ibm.sifs.voice.services.resource;

import com.ibm.sifs.services.common.util.SIDB2Connection;
import com.ibm.sifs.services.common.util.SIException;
import com.ibm.sifs.services.common.util.SIJNDIManager;
import com.ibm.sifs.services.common.util.SIUtil;
import com.ibm.sifs.voice.services.dao.VoiceDBService;
import com.ibm.sifs.voice.services.pojo.CallMetaData;
import com.ibm.sifs.voice.services.pojo.ImportAudioDeatils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.security.UserGroupInformation;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both endpoints sit under /voice/v1 and report every failure as HTTP 500 with a JSON body
 * carrying the error message.
 */
@Path("/voice/v1")
@Produces(MediaType.APPLICATION_JSON)
public class ImportService {
	private static final String CLASS_NAME = ImportService.class.getName();

    private static final Logger LOG = Logger.getLogger(ImportService.CLASS_NAME);
    
    /**
     * Carries the audio file name from setAudioFileName to importAudioData; importAudioData
     * replaces it at the start of each request, so readAndParseMetadataFromHDFS must run before
     * getAudioFileName is read.
     */
    private ImportAudioDeatils importMetaDataRecds;

    /**
     * Returns metadata, transcript and audio URL for one communication id; a missing metadata or
     * transcript file only leaves its key out of the response instead of failing the call.
     */
    @GET
    @Path("/{communicationid}")
    @Produces(value={MediaType.APPLICATION_JSON})
    public Response importFormData(@PathParam(value="communicationid") String commid) throws IOException{
        // Start time for the elapsed milliseconds logged with VDSJ0005I just before the success
        // response.
        long startResponseTime = System.nanoTime();
    	LOG.entering(CLASS_NAME, "importFormData");
        // Declared outside the try so that the finally block can close whichever streams were
        // opened.
        InputStream metadataStream = null, transcriptStream = null;
        try{	    	
	    	// A record with a null gcid counts as not found and ends in a 500 response whose
	    	// message is the text of this SIException.
	    	CallMetaData callMetaDataObj = VoiceDBService.getCommMappingDetails(SIDB2Connection.getConnection(), commid);
	    	if (callMetaDataObj.getGcid() == null) {
	    		throw new SIException("No record found for the given communication id");
	    	}
	    	
	    	String gcid = callMetaDataObj.getGcid();
	    	// The hash serves as the archive directory name, and it is also embedded in audiourl
	    	// so the audio endpoint needs no database lookup.
	    	String gcidHashValue = SIUtil.getUniqueHash(gcid);
	    	callMetaDataObj.setGcidHashValue(gcidHashValue);
	    	
	    	LOG.log(Level.FINE,"Call start date="+callMetaDataObj.getCallStartDate()+" gcid="+callMetaDataObj.getGcid()+" gcid hash value="+callMetaDataObj.getGcidHashValue());
	    	
	    	// For a start date D and hash H this gives "D/H" on a system whose separator is "/",
	    	// which later resolves to "<working dir>/voice_archive/D/H".
	    	final String hdfsRelativePath = callMetaDataObj.getCallStartDate()+File.separator+callMetaDataObj.getGcidHashValue();
	    	if (!validateHdfsPathExists(hdfsRelativePath)) {
		    	throw new SIException("No HDFS location found with given path parameters.");
		    }
	    	
	        importMetaDataRecds = new ImportAudioDeatils();	        
	        // readFileFromHDFS returns null for an absent file, and the null checks below turn
	        // that into a missing key.
	        metadataStream = readFileFromHDFS(hdfsRelativePath, "metadata.json");
	        transcriptStream = readFileFromHDFS(hdfsRelativePath, "transcript.txt");
	        

	        JSONObject responseObject = new JSONObject();
	        
	        if (metadataStream != null) {
	        	// The metadata file must hold a single JSON object; otherwise the JSONException
	        	// reaches the generic catch below.
	        	String metadataFileString = IOUtils.toString(metadataStream);
	        	JSONObject metadataObject = new JSONObject(metadataFileString);
		        responseObject.put("metadata", metadataObject);
	        }
	        if (transcriptStream != null) {
	        	JSONObject transcriptJson  = getSpeakerwiseTranscriptText(transcriptStream);
	        	responseObject.put("transcript", transcriptJson);
	        }
	        // This URL matches the path template of importAudioData, for example
	        // "/SIFSVoiceDataService/voice/v1/D/H/audio".
	        responseObject.put("audiourl", "/SIFSVoiceDataService/voice/v1/"+callMetaDataObj.getCallStartDate()+"/"+callMetaDataObj.getGcidHashValue()+"/audio");
	        LOG.log(Level.FINE, "All the processing is completed, creating response message now. ");
	        LOG.log(Level.INFO,"VDSJ0005I"+" Voice data is retrieved "+SIUtil.convertNanoToMillSecs(startResponseTime,System.nanoTime())+" milli seconds");
	        return Response.ok().type(MediaType.APPLICATION_JSON).entity(responseObject.toString()).build();
        } catch (SIException serviceEx) {
        	LOG.log(Level.INFO,"VDSJ0006E Voice data retrieving error");
    		JSONObject obj = new JSONObject();
    		obj.put("result", "failure");
    		obj.put("message", serviceEx.getMessage());
    		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).entity(obj.toString()).build();	        	
        } catch (Exception e) {
        	LOG.log(Level.INFO,"VDSJ0006E Voice data retrieving error");
    		LOG.log(Level.SEVERE,"Error : "+e.getMessage(), e);
    		LOG.log(Level.SEVERE, "Error happened while processing the request. ");
    		JSONObject obj = new JSONObject();
    		obj.put("result", "failure");
    		obj.put("message", e.getMessage());
    		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).entity(obj.toString()).build();	        	
        } finally {
        	if (metadataStream != null) {
        		metadataStream.close();
        	}
        	if (transcriptStream != null) {
        		transcriptStream.close();
        	}
            LOG.exiting(CLASS_NAME, "importFormData");
        }
    }

	/**
     * Return a JSONObject containing a speaker wise transcript text input stream
     * @param transcriptStream
     * @return JSONObject 
     * @throws SIException
	 * @throws IOException 
     */
    private JSONObject getSpeakerwiseTranscriptText(InputStream transcriptStream) throws SIException, IOException{
    	LOG.entering(CLASS_NAME, "getSpeakerwiseTranscriptText");
    	try {
    		// Despite the .txt name, the transcript must be a JSON object with an "allUtterances"
    		// array.
    		String transcriptFileString = IOUtils.toString(transcriptStream);
    		JSONObject inpJson = new JSONObject(transcriptFileString);
    		// The output has two arrays: "Utterances" holds one flat line per spoken segment, and
    		// "AlternateUtterances" holds the hypothesis arrays that those lines refer to by
    		// index.
    		JSONObject speechResults = new JSONObject(); // final Json
    		JSONArray resultsUtterances = new JSONArray();
    		JSONArray resultsAltUtterances = new JSONArray();
    		speechResults.put("Utterances", resultsUtterances);
    		speechResults.put("AlternateUtterances", resultsAltUtterances);
    		
    		JSONArray arrayOfUtterances = inpJson.getJSONArray("allUtterances");
    		// Each entry supplies an "utterances" array, an "utteranceEnd" number and, optionally,
    		// "nBestHypotheses"; entries with no utterances add nothing, not even hypotheses.
    		for (int i = 0; i < arrayOfUtterances.length(); i++) {
    			JSONObject eachUtterance = arrayOfUtterances.getJSONObject(i);
    			JSONArray arrayOfSpeech = eachUtterance.getJSONArray("utterances");
    			if (arrayOfSpeech.length() > 0) {
    				int altIndex = -1;
    				for (int k = 0; k < arrayOfSpeech.length(); k++) {
    					JSONObject inpSpeech = arrayOfSpeech.getJSONObject(k);
    					JSONObject outSpeechLine = new JSONObject();
    					// The numeric SpeakerId becomes a label; for example, 2 yields "Speaker
    					// 2".
    					outSpeechLine.put("Speaker", "Speaker " + inpSpeech.getLong("SpeakerId"));
    					outSpeechLine.put("Speech", inpSpeech.getString("Utterance"));
    					// startTime is optional and defaults to 0.0, while endtime comes from the
    					// entry-level utteranceEnd, so all lines of one entry share an end time.
    					outSpeechLine.put("starttime", inpSpeech.optDouble("startTime", 0.0));
    					outSpeechLine.put("endtime", eachUtterance.getDouble("utteranceEnd"));
 
    					if (altIndex == -1) { // alternate utterance not added yet
    						JSONArray  altUtter = eachUtterance.optJSONArray("nBestHypotheses");
    						if (altUtter != null) {
    							resultsAltUtterances.put(altUtter);
    							altIndex = resultsAltUtterances.length() - 1; // this is the array index we just added
    						}
    					}
						outSpeechLine.put("alternateutterance", altIndex);
    					resultsUtterances.put(outSpeechLine);
    				}
    			}
    		}
    		LOG.log(Level.FINE, "result:" + speechResults);
    		return speechResults;
    	} catch (Exception ex) {
    		LOG.log(Level.SEVERE, "Unable to parse transcript file. " + ex.getMessage(), ex);
			throw new SIException("Unable to parse transcript file. " + ex.getMessage());    		
    	} finally {
    		// The stream is closed here even though the caller also closes it in its own finally
    		// block.
    		if (transcriptStream != null) {
    			transcriptStream.close();
    		}
    		LOG.exiting(CLASS_NAME, "getSpeakerwiseTranscriptText");
    	}
    }
    
    /**
     * Receives the date and hash values that importFormData put into audiourl, and streams the
     * audio file named in that call's metadata.json.
     */
    @GET
    @Path("/{callstartdate}/{gcidhashvalue}/audio")
    @Produces(value={"audio/x-wav" })
    public Response importAudioData(@PathParam(value="callstartdate") String callStartDate,@PathParam(value="gcidhashvalue") String gcidHashValue ) throws SIException{
        LOG.exiting(CLASS_NAME, "importFormData");
        try{
            importMetaDataRecds = new ImportAudioDeatils();
            final String hdfsRelativePath = callStartDate+File.separator+gcidHashValue;
	    
            // The path is checked lexically before HDFS is contacted; because of short-circuit
            // evaluation, a rejected path never reaches validateHdfsPathExists.
            if (!isWithinArchive(hdfsRelativePath) || !validateHdfsPathExists(hdfsRelativePath)) {
		    	throw new SIException("No HDFS location found with given path parameters.");
		    }            	  	
            // Must come before the next line, because it fills importMetaDataRecds with the
            // AudioFileName from metadata.json.
            readAndParseMetadataFromHDFS(hdfsRelativePath, "metadata.json");            
            // The file name comes from archive data and is checked as well; for example,
            // "D/H/../../../x.wav" normalizes to "../x.wav" and is rejected.
            if (!isWithinArchive(hdfsRelativePath+File.separator+importMetaDataRecds.getAudioFileName())) {
            	throw new SIException("No HDFS location found with given path parameters.");
            }
	        // readFileFromHDFS uses the cached FileSystem, so the stream stays readable after this
	        // method returns and the response is written later.
	        final InputStream audioStream = readFileFromHDFS(hdfsRelativePath, importMetaDataRecds.getAudioFileName());
	        if (audioStream == null) {
	        	throw new SIException("No audio file found at the given HDFS location.");
	        }

	        // The audio stream stays open until the response is written and is closed only here,
	        // once copying in 1024-byte chunks ends.
	        StreamingOutput stream = new StreamingOutput() {
	            @Override
	            public void write(OutputStream os) throws IOException, WebApplicationException {
	                int len = 0;
	                byte[] bytes = new byte[1024];

	                try {
	                    // read returns -1 at end of file; each pass copies only the len bytes that
	                    // were actually read.
	                    while ((len = audioStream.read(bytes)) != -1) {
	                        os.write(bytes, 0, len);
	                    }	
	                    os.flush();
	                    os.close();
	                } finally {
	                    audioStream.close();
	                }
	            }
	        };
	        // No type is set here, so the stream is sent with the audio/x-wav type declared by
	        // @Produces.
	        return Response.ok(stream).build();
        } catch (SIException serviceEx) {
    		JSONObject obj = new JSONObject();
    		obj.put("result", "failure");
    		obj.put("message", serviceEx.getMessage());
    		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).entity(obj.toString()).build();	        	
        } catch (Exception e) {
    		LOG.log(Level.SEVERE,"Error : "+e.getMessage(), e);
    		LOG.log(Level.SEVERE, "Error happened while processing the request. ");
    		JSONObject obj = new JSONObject();
    		obj.put("message", e.getMessage());
    		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).entity(obj.toString()).build();	        	
        } finally {
            LOG.exiting(CLASS_NAME, "importFormData");
        }
    }
   
    /**
     * Checks that the given relative path stays inside the voice archive folder.
     * @param relativePath
     * @return boolean true/false
     */
    private static boolean isWithinArchive(String relativePath) {
    	// The check uses java.nio path rules on the local platform rather than HDFS paths. "a/b"
    	// passes, while "/x" (absolute) and "a/../../b" (which normalizes to "../b") fail.
    	// startsWith compares whole name elements, so a first element such as "..foo" still
    	// passes.
    	java.nio.file.Path normalized = java.nio.file.Paths.get(relativePath).normalize();
    	return !normalized.isAbsolute() && !normalized.startsWith("..");
    }

    /**
     * Method used to validate the given HDFS path exists or not.
     * @param hdfsRelativePath
     * @return boolean true/false
     * @throws SIException
     * @throws IOException 
     */
	private boolean validateHdfsPathExists(String hdfsRelativePath) throws SIException, IOException{
    	LOG.entering(CLASS_NAME, "validateHdfsPathExists");
    	FileSystem fs = null;
    	try {
    		// newInstance returns an unshared FileSystem, so closing it in finally does not affect
    		// the cached instance that readFileFromHDFS uses.
    		fs = FileSystem.newInstance(getHDFSConfiguration());
    		// Resolves to "<working dir>/voice_archive/<relative path>", the same base that the
    		// two read helpers use.
    		org.apache.hadoop.fs.Path hdfsSrc = new org.apache.hadoop.fs.Path(fs.getWorkingDirectory()
                    + File.separator + "voice_archive"+File.separator+hdfsRelativePath);
    		if (!fs.exists(hdfsSrc)) {
    			return false;
    		}
    		return true;
    	} catch(IOException ex) {
    		LOG.log(Level.SEVERE, "Unable to access hdfs location" + ex.getMessage(), ex);
			throw new SIException("Unable to access hdfs location" + ex.getMessage());   		
    	} finally {
    		if (fs != null) {
    			fs.close();
    		}
    		LOG.exiting(CLASS_NAME, "validateHdfsPathExists");
    	}
    }
    /**
     * This method will read and parse metadata.json file from HDFS and sets the metada object with the content.
     * @param hdfsRelativePath
     * @param fileName
     * @throws SIException
     * @throws IOException
     */
    private void readAndParseMetadataFromHDFS(String hdfsRelativePath, String fileName) throws SIException, IOException{
    	LOG.entering(CLASS_NAME, "readAndParseMetadataFromHDFS");
    	FileSystem fs = null;
    	try {
    		// The FileSystem is private to this call; setAudioFileName reads and closes the stream
    		// before the finally block closes this instance.
    		fs = FileSystem.newInstance(getHDFSConfiguration());
    		org.apache.hadoop.fs.Path hdfsSrc = new org.apache.hadoop.fs.Path(fs.getWorkingDirectory()
                    + File.separator + "voice_archive"+File.separator+hdfsRelativePath+File.separator+fileName);
    		// A missing metadata.json makes open throw an IOException, which the catch below
    		// reports as an SIException.
    		FSDataInputStream inputStream = fs.open(hdfsSrc);
    		setAudioFileName(inputStream);
    	} catch(IOException ex) {
    		LOG.log(Level.SEVERE, "Unable to read file " + fileName + "from HDFS" +  ex.getMessage(), ex);
			throw new SIException("Unable to read file " + fileName + "from HDFS" + ex.getMessage());    		
    	} finally {
    		if (fs != null) {
    			fs.close();
    		}
    		LOG.exiting(CLASS_NAME, "readAndParseMetadataFromHDFS");
    	}    	
    }
    
    /**
     * This method will read the given file content from the HDFS.
     * @param hdfsRelativePath
     * @param fileName
     * @return InputStream of the file, or null if it does not exist
     * @throws SIException
     * @throws IOException
     */
    private InputStream readFileFromHDFS(String hdfsRelativePath, String fileName) throws SIException, IOException{
    	LOG.entering(CLASS_NAME, "readFileFromHDFS");
    	FileSystem fs = null;
    	try {
    		// FileSystem.get returns the shared cached instance, which is not closed here because
    		// the returned stream still depends on it; closing the stream is left to the caller.
    		fs = FileSystem.get(getHDFSConfiguration());
    		org.apache.hadoop.fs.Path hdfsSrc = new org.apache.hadoop.fs.Path(fs.getWorkingDirectory()
                    + File.separator + "voice_archive"+File.separator+hdfsRelativePath+File.separator+fileName);
    		LOG.log(Level.FINE, "Started reading file " + fileName + " from HDFS location " + hdfsSrc);
    		// An absent file yields null rather than an exception, so each caller decides whether
    		// absence is an error.
    		if (fs.exists(hdfsSrc)) {
    			FSDataInputStream inputStream = fs.open(hdfsSrc);
    			return inputStream;
    		} else {
    			LOG.log(Level.INFO, "File " + fileName + " doesnot exist at HDFS location " + hdfsSrc);
    			return null;
    		}
    	} catch(IOException ex) {
    		LOG.log(Level.SEVERE, "Unable to read file " + fileName + "from HDFS" +  ex.getMessage(), ex);
			throw new SIException("Unable to read file " + fileName + "from HDFS" + ex.getMessage());    		
    	} finally {
    		LOG.exiting(CLASS_NAME, "readFileFromHDFS");
    	}    	
    }
    
    /**
     * This method will set the audio attribute file name in the existing metadata object
     * @param stream
     * @throws SIException
     * @throws IOException 
     */
	private void setAudioFileName(InputStream stream) throws SIException, IOException{
		LOG.entering(CLASS_NAME, "setAudioFileName");				
		try {
        	String streamString = IOUtils.toString(stream);
        	JSONObject jsonObject = new JSONObject(streamString);
        	// getString throws a JSONException when the key is missing or is not a string; that is
        	// not an IOException, so it passes the catch below and reaches the caller's generic
        	// handler.
        	String audioFileName = jsonObject.getString("AudioFileName");
			if (audioFileName.isEmpty() || audioFileName == null) {
				LOG.log(Level.SEVERE, "Unable to get audio file name");
				throw new SIException("Unable to get audio file name");
			}
			// This is the value that importAudioData reads back through getAudioFileName.
			importMetaDataRecds.setAudioFileName(audioFileName);
        } catch(IOException excp) {
        	LOG.log(Level.SEVERE, "Unable to get metadata" + excp.getMessage(), excp);
			throw new SIException("Unable to get metadata" + excp.getMessage());
        } finally {
        	// The stream is closed here, so readAndParseMetadataFromHDFS only closes its
        	// FileSystem.
        	if (stream != null) {
        		stream.close();
        	}
			LOG.exiting(CLASS_NAME, "setAudioFileName");
        }
    }
    
    /**
     * This method will prepare the HDFS configuration based on the configured authentication.
     * @return Configuration
     * @throws SIException
     */
    private Configuration getHDFSConfiguration() throws SIException {
    	LOG.entering(CLASS_NAME, "getHDFSConfiguration");
    	try {
    		Configuration configuration = new Configuration();
    		// The folder comes from JNDI, and both site files must be readable there for the HDFS
    		// address and security settings to load.
    		String hdfsConfDirLoc = SIJNDIManager.getValue("HADOOP_CONF_FOLDER_LOCATION");
    		configuration.addResource(new org
					.apache.hadoop.fs.Path(hdfsConfDirLoc+File.separator+"core-site.xml"));
    		configuration.addResource(new org
					.apache.hadoop.fs.Path(hdfsConfDirLoc+File.separator+"hdfs-site.xml"));
    		

			// Only "simple" and "kerberos" change the login state; any other value returns the
			// configuration with the login state unchanged.
			String hadoopSecurityAuthtication = configuration.get("hadoop.security.authentication");
			LOG.log(Level.FINE, "HDFS Authentication type " + hadoopSecurityAuthtication);			
			if (hadoopSecurityAuthtication.equalsIgnoreCase("simple")) {
				LOG.log(Level.FINE, "Using simple authentication to connect HDFS.");				
				String hdfsUser = SIJNDIManager.getValue("HDFS_USER");
				// With simple authentication the JNDI-configured user becomes the process-wide
				// login user for every later Hadoop call in this JVM.
				UserGroupInformation ugi = UserGroupInformation.createRemoteUser(hdfsUser);
				UserGroupInformation.setConfiguration(configuration);
				UserGroupInformation.setLoginUser(ugi);
			} 
			if (hadoopSecurityAuthtication.equalsIgnoreCase("kerberos")) {
				LOG.log(Level.FINE, "Using kerberos authentication to connect HDFS.");
				// With Kerberos, a login that already came from a keytab only renews its ticket
				// when needed; otherwise this logs in from the keytab named in JNDI.
				UserGroupInformation ugi = UserGroupInformation.getLoginUser();
				if (ugi.isFromKeytab()) {
					ugi.checkTGTAndReloginFromKeytab();					
				} else {
					UserGroupInformation.setConfiguration(configuration);
					String hdfsUser = SIJNDIManager.getValue("HDFS_USER");
					String keyTabFileLocation = SIJNDIManager.getValue("HDFS_KEYTAB_FILE_LOCATION");
					UserGroupInformation.loginUserFromKeytab(hdfsUser, keyTabFileLocation);
				}
			}
			return configuration;
        } catch(Exception ex) {
			LOG.log(Level.SEVERE, "Unable to obtain HDFS configuration " +  ex.getMessage(), ex);
			throw new SIException("Unable to obtain HDFS configuration. " + ex.getMessage());    		     	
        } finally {
        	LOG.exiting(CLASS_NAME, "getHDFSConfiguration");
        }
    }
    
}
