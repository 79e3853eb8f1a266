/*
 * Accepts a multipart POST carrying a metadata JSON part plus optional transcript and audio parts,
 * and writes each part as a file in HDFS under voice_archive/<call date>/<hash of the global
 * communication id>/. exportFormData sorts the parts into the metaDataRecds field and buffers each
 * stream in memory. It must call createVoiceMetadataJSON before any persistFileToHdfs call,
 * because that parse fills in the call date, hash and audio file name that every destination path
 * is built from. persistFileToHdfs gets its Hadoop configuration and login from
 * getHDFSConfiguration and opens a fresh FileSystem for each file.
 */
package com.ibm.sifs.voice.services.resource;

import com.ibm.sifs.services.common.util.SIException;
import com.ibm.sifs.services.common.util.SIJNDIManager;
import com.ibm.sifs.services.common.util.SIUtil;
import com.ibm.sifs.voice.services.pojo.ExportMetaDataRecords;
import com.ibm.websphere.jaxrs20.multipart.IAttachment;
import com.ibm.websphere.jaxrs20.multipart.IMultipartBody;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.security.UserGroupInformation;
import org.json.JSONObject;

/**
 * ExportService class is responsible for exporting audio files into
 * hadoop distributed file system with corresponding metadata and utterances
 * information.
 * 
 */
@Path("/voice/v1")
public class ExportService {

	private static final String CLASS_NAME = ExportService.class.getName();

	private static final Logger LOG = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Per-request state shared by exportFormData, createVoiceMetadataJSON and the persist steps.
	 * exportFormData replaces it at the start of each export, and createVoiceMetadataJSON writes
	 * into it, so it relies on that object already existing.
	 */
	private ExportMetaDataRecords metaDataRecds;
	
	/**
	 * POST /voice/v1/export replies 200 with result "success" once every supplied part is stored.
	 * Any failure gives a 500 JSON reply instead.
	 */
	@POST
	@Path("/export")
	@Consumes({ MediaType.MULTIPART_FORM_DATA })
	@Produces(MediaType.APPLICATION_JSON)
	public Response exportFormData(IMultipartBody multipartBody) {
		long startResponseTime = System.nanoTime();
		LOG.entering(CLASS_NAME, "exportFormData");

		
		try {

			
			List<IAttachment> attachments = multipartBody.getAllAttachments();
			
			LOG.log(Level.FINE, "Attachment size: " + attachments.size());
			
			// An empty multipart body is rejected before any stream is opened, and the SIException
			// becomes the 500 "failure" reply.
			if(attachments.size() < 1){
				throw new SIException("The input request should contain atleast 1 attachment for metadata. Current request contains "+attachments.size()+" attachment.");  
			}
				

			metaDataRecds = new ExportMetaDataRecords();
			
			Iterator<IAttachment> itrAttachment = attachments.iterator();
			while (itrAttachment.hasNext()) {
				IAttachment attachment = itrAttachment.next();
				// Null entries in the attachment list are skipped rather than failing the request.
				if(attachment==null)
					continue;
				DataHandler dataHandler = attachment.getDataHandler();
				MultivaluedMap<String, String> map = attachment.getHeaders();
				String contentType = map.getFirst("Content-Type");
				LOG.log(Level.FINE, "contentType : " + contentType);

				// For a header such as form-data; name="metadata"; filename="m.json", splitting on
				// ';' and then '=' yields name and filename pairs. Quotes and spaces are stripped
				// from each value, so partName becomes metadata.
				String[] contentDisposition = map.getFirst("Content-Disposition").split(";");
				String partName = null;

				for (String tempName : contentDisposition) {
					String[] names = tempName.split("=");
					LOG.log(Level.FINE, "tempName: " + tempName);
					if (names != null && names.length > 1) {
						String value = names[1].trim().replaceAll("\"", "");
						// The trimmed key must start with "name"; "filename" does not, so a
						// filename parameter never overrides the part name.
						if (names[0].trim().startsWith("name")) {
							partName = value;
						}
					}
				}
				InputStream stream = dataHandler.getInputStream();
				// Names match case-insensitively. If a name repeats, the earlier stream is closed
				// and the last part wins. Parts with any other name are closed and ignored.
				if (partName.equalsIgnoreCase("metadata")) {
					IOUtils.closeQuietly(metaDataRecds.getMetadataStream());
					metaDataRecds.setMetadataStream(stream);
				} else if (partName.equalsIgnoreCase("transcript")) {
					IOUtils.closeQuietly(metaDataRecds.getUtteranceStream());
					metaDataRecds.setUtteranceStream(stream);
				} else if(partName.equalsIgnoreCase("audiofile")){
					IOUtils.closeQuietly(metaDataRecds.getAudioStream());
					metaDataRecds.setAudioStream(stream);
				} else {
					IOUtils.closeQuietly(stream);
				}

			}
			
			// Only the metadata part is mandatory; transcript and audio are written only when
			// present.
			if(metaDataRecds.getMetadataStream()==null){
				LOG.log(Level.SEVERE, "The multipart request data is invalid. The multipart should atleast conatin one part as metadata against name=metadata");
                throw new SIException("The multipart request data is invalid. The multipart should atleast conatin one part as metadata against name=metadata");	
			}
			
			String metadataFileName = "metadata.json";
			// The metadata is buffered once so that two independent copies can be made: parsing
			// consumes and closes the first copy, and the second is written to HDFS.
			ByteArrayOutputStream baosMetadata = getByteArrayOutputStream(metaDataRecds.getMetadataStream());
			
			LOG.log(Level.FINE, "file name is= "+metadataFileName+" Input stream size is= "+baosMetadata.toByteArray().length);
			
			InputStream metadataStream1 = new ByteArrayInputStream(baosMetadata.toByteArray());
			InputStream metadataStream2 = new ByteArrayInputStream(baosMetadata.toByteArray());
			
			// Must run before any persist call, since it sets the call date and hash used to build
			// every destination path.
			createVoiceMetadataJSON(metadataStream1);
			// The metadata is always stored as metadata.json, whatever the uploaded part was
			// called.
			persistFileToHdfs(metaDataRecds.getCallStartDate(), metaDataRecds.getGcidHash(),metadataStream2,metadataFileName);
			
			
				
			// The transcript is always stored as transcript.txt in the same call directory.
			if(metaDataRecds.getUtteranceStream()!=null){
				
				String utteranceFileName = "transcript.txt";
				
				ByteArrayOutputStream baosUtterance = getByteArrayOutputStream(metaDataRecds.getUtteranceStream());
				
				LOG.log(Level.FINE, "file name is= "+utteranceFileName+" Input stream size is= "+baosUtterance.toByteArray().length);
				
				InputStream utteranceStream = new ByteArrayInputStream(baosUtterance.toByteArray());
				
				persistFileToHdfs(metaDataRecds.getCallStartDate(), metaDataRecds.getGcidHash(),utteranceStream,utteranceFileName);
			}
			
			if(metaDataRecds.getAudioStream()!=null){
				
				// The audio file is named from AudioFileName in the metadata, not from the part's
				// own filename parameter.
				String audioFileName = metaDataRecds.getAudioFileName();
				
				ByteArrayOutputStream baosAudio = getByteArrayOutputStream(metaDataRecds.getAudioStream());
				
				LOG.log(Level.FINE, "file name is= "+audioFileName+" Input stream size is= "+baosAudio.toByteArray().length);
				
				InputStream audioStream = new ByteArrayInputStream(baosAudio.toByteArray());
				
				persistFileToHdfs(metaDataRecds.getCallStartDate(), metaDataRecds.getGcidHash(),audioStream,audioFileName);
			}
			LOG.log(Level.FINE, "All the processing is completed, creating response message now. ");
			// Elapsed time is measured from startResponseTime, taken on entry, and covers parsing
			// and every HDFS write.
			LOG.log(Level.INFO, "VDSJ0003I Voice data is exported "+SIUtil.convertNanoToMillSecs(startResponseTime, System.nanoTime())+" milli seconds");
			JSONObject obj = new JSONObject();
			obj.put("result", "success");
			obj.put("message", "Data is persisted in HDFS filesystem for further processing");
			return Response.status(javax.ws.rs.core.Response.Status.OK).type(MediaType.APPLICATION_JSON).entity(obj.toString()).build();

        } catch (SIException serviceEx) {
            // Validation and storage errors raised as SIException pass their message back to the
            // caller with result "failure".
            LOG.log(Level.INFO, "VDSJ0004E Voice data export error");
            JSONObject obj = new JSONObject();
			obj.put("result", "failure");
			obj.put("message", serviceEx.getMessage());
			return Response.status(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).entity(obj.toString()).build();
        } catch (Exception e) {
        	// Any other exception is logged in full, and the reply carries only its message, with
        	// no result key.
        	LOG.log(Level.INFO, "VDSJ0004E Voice data export error");
        	LOG.log(Level.SEVERE, "Error : " + e.getMessage(), e);
        	LOG.log(Level.SEVERE, "Error happened while processing the request. ");
        	JSONObject obj = new JSONObject();
			obj.put("message", e.getMessage());
			return Response.status(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).entity(obj.toString()).build();
        }
		finally{
			// Closes whatever part streams are still open after success or failure. closeQuietly
			// ignores null and close errors, so streams already closed while buffering do no harm.
			if (metaDataRecds != null) {
				IOUtils.closeQuietly(metaDataRecds.getMetadataStream());
				IOUtils.closeQuietly(metaDataRecds.getUtteranceStream());
				IOUtils.closeQuietly(metaDataRecds.getAudioStream());
			}
        	LOG.exiting(CLASS_NAME, "exportFormData");
        }
		
				

	}
	
	
	
	/**
	 * Reads the call start date, the hash of the global communication id and
	 * the audio file name from the metadata JSON stream.
	 *
	 * @param voiceMetadataJsonStream
	 * @throws SIException
	 * @throws IOException
	 */
	public void createVoiceMetadataJSON(InputStream voiceMetadataJsonStream) throws SIException, IOException {
		LOG.entering(CLASS_NAME, "createVoiceMetadataJSON");
		try {

			// The whole stream is read into one string before parsing, so the metadata must be a
			// single JSON object.
			String metadataFileString = IOUtils.toString(voiceMetadataJsonStream);

			JSONObject jsonObject = new JSONObject(metadataFileString);
			
			
			//Extract common metadata details from input metadata json file
			
            String callStartTimeStamp = jsonObject.getString("CallStartTimeStamp");
            if ((callStartTimeStamp == null) || (callStartTimeStamp.isEmpty())) {
                LOG.log(Level.SEVERE, "Invalid meta data CallStartTimeStampis null");
                throw new SIException("Invalid meta data, CallStartTimeStamp is null");
            }
         
            // Only the text before the first space is kept: a value like "<date> <time>" gives
            // "<date>", which becomes a directory level. A value with no space is used whole.
            String[] parts = callStartTimeStamp.split(" "); 
            String callStartDate = parts[0];
            

            String gcid = jsonObject.getString("GlobalCommId");
            if ((gcid == null) || (gcid.isEmpty())) {
                LOG.log(Level.SEVERE, "Invalid meta data GlobalCommIdis null");
                throw new SIException("Invalid meta data, GlobalCommId is null");
            }
            
            // The hashed id, not the raw GlobalCommId, names the per-call directory.
            String gcidHashValue = SIUtil.getUniqueHash(gcid);
            
            String audioFileName = jsonObject.getString("AudioFileName");
            if ((audioFileName == null) || (audioFileName.isEmpty())) {
                LOG.log(Level.SEVERE, "Invalid meta data AudioFileNameis null");
                throw new SIException("Invalid meta data, AudioFileName is null");
            }

            // The three values are stored only after every check has passed, so a failed parse
            // leaves the records object unchanged.
            metaDataRecds.setCallStartDate(callStartDate);
            metaDataRecds.setGcidHash(gcidHashValue);
			metaDataRecds.setAudioFileName(audioFileName);
			
		} catch (NullPointerException | IOException e) {
            LOG.log(Level.SEVERE, "Unable to parse meta data" + e.getMessage(), e);
            throw new SIException("Unable to parse meta data" + e.getMessage());
        } catch (Exception e) {

            LOG.log(Level.SEVERE, e.getMessage(), e);
            throw new SIException(e.getMessage());
        } finally {
        	
        	// The input stream is closed whether parsing succeeds or fails.
        	if(voiceMetadataJsonStream != null)
        		voiceMetadataJsonStream.close();
        	LOG.exiting(CLASS_NAME, "createVoiceMetadataJSON");
        }
	}
	
	
	   /**
     * Persists the input stream into hdfs file system.
     *
     * @param callStartDate date part of the call start timestamp
     * @param gcidHash hash of the global communication id
     * @param stream content to persist
     * @param fileName name of the file to create
     * @throws SIException
     */
    private void persistFileToHdfs(String callStartDate,String gcidHash,InputStream stream,String fileName) throws SIException, IOException {
        
    	LOG.entering(CLASS_NAME, "persistFileToHdfs");
        
    	FileSystem fs = null;
    	
        try {
            Configuration conf = getHDFSConfiguration();

            // newInstance gives this call its own FileSystem, which the finally block closes after
            // the single file is written.
            fs = FileSystem.newInstance(conf);

            // The archive root sits under the FileSystem's working directory. Each file lands at
            // root/callStartDate/gcidHash/fileName.
            String archiveDir = fs.getWorkingDirectory() + File.separator + "voice_archive";
            org.apache.hadoop.fs.Path archivePath = new org.apache.hadoop.fs.Path(archiveDir);
            org.apache.hadoop.fs.Path callDir = new org.apache.hadoop.fs.Path(archiveDir + File.separator + callStartDate + File.separator + gcidHash);
            org.apache.hadoop.fs.Path hdfsDest =  new org.apache.hadoop.fs.Path((fs.getWorkingDirectory() + File.separator+"voice_archive"+File.separator+callStartDate+File.separator+gcidHash+File.separator+fileName));
            // The call directory must lie strictly below the archive root, and the file strictly
            // below the call directory; otherwise nothing is written and an SIException is raised.
            if (!isWithin(archivePath, callDir) || !isWithin(callDir, hdfsDest)) {
                throw new SIException("Invalid file location " + hdfsDest);
            }
            // With this overload, create replaces an existing file of the same name, so
            // re-exporting a call overwrites its earlier files.
            FSDataOutputStream hdfsOut = fs.create(hdfsDest);
            LOG.log(Level.FINE, "HDFS file created: " + hdfsDest);

            // Copies in 4096-byte chunks; passing true closes both the source stream and the HDFS
            // output once copying ends.
            org.apache.hadoop.io.IOUtils.copyBytes(stream, hdfsOut, 4096, true);
            LOG.log(Level.INFO, "File copied to HDFS directory successfully " + hdfsDest);
            
        } catch (Exception ex) {
            // Every failure, including the path check, is rewrapped, so callers see only
            // SIException.
            LOG.log(Level.SEVERE, "Unable to persist file in HDFS filesystem " + ex.getMessage(), ex);
            throw new SIException("Unable to persist file in HDFS filesystem" + ex.getMessage());
        } finally {
        	if(stream != null){
        		stream.close();
        	}
            if (fs != null) {
                // FileSystem.newInstance returns an unshared instance, so closing it affects
                // only this call.
                fs.close();
            }
            LOG.exiting(CLASS_NAME, "persistFileToHdfs");
        }
    }

    /**
     * Compares URI paths as strings. With parent /w/voice_archive, the prefix is
     * /w/voice_archive/, so /w/voice_archive/d/h passes, while /w/voice_archive2/d fails and
     * /w/voice_archive itself fails the length test.
     */
    private static boolean isWithin(org.apache.hadoop.fs.Path parent, org.apache.hadoop.fs.Path child) {
        String parentPath = parent.toUri().getPath();
        String childPath = child.toUri().getPath();
        if (parentPath == null || childPath == null) {
            return false;
        }
        // Appending the slash stops a sibling whose name merely begins with the parent's name from
        // counting as a child.
        String prefix = parentPath.endsWith("/") ? parentPath : parentPath + "/";
        return childPath.startsWith(prefix) && childPath.length() > prefix.length();
    }

	/**
	 * Reads the whole stream into a byte array output stream and closes it.
	 *
	 * @param stream
	 * @return
	 * @throws SIException
	 * @throws IOException
	 */
	private ByteArrayOutputStream getByteArrayOutputStream(InputStream stream) throws SIException, IOException {
		try {
			LOG.entering(CLASS_NAME, "getByteArrayOutputStream");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int len;
			byte[] buffer = new byte[1024];
			// read returns -1 only at end of stream, so every chunk up to that point, including
			// short final ones, is appended.
			while ((len = stream.read(buffer)) > -1) {
				baos.write(buffer, 0, len);
			}
			baos.flush();
			return baos;
		} catch (IOException ioexcp) {
			LOG.log(Level.SEVERE,"Failure during coverting of input stream into ByteArrayOutputStream"+ioexcp.getMessage(),ioexcp);
			throw new SIException("Failure during coverting of input stream into ByteArrayOutputStream"+ioexcp.getMessage());
		}
		finally{
			if(stream != null)
				stream.close();
			LOG.exiting(CLASS_NAME, "getByteArrayOutputStream");
		}
	}
	
	
	   /**
     * Gets HDFS configuration based on the auth method
     *
     * Auth Method: simple or kerberos
     *
     * @return
     * @throws SIException
     */
    private Configuration getHDFSConfiguration() throws SIException {
    	 LOG.entering(CLASS_NAME, "getHDFSConfiguration");
        try {
        	
            Configuration configuration = new Configuration();

            // Both site files are loaded from the folder named by the JNDI entry
            // HADOOP_CONF_FOLDER_LOCATION, so that entry must point at a readable Hadoop conf
            // directory.
            String hdfsConfDirLoc = SIJNDIManager.getValue("HADOOP_CONF_FOLDER_LOCATION");
            configuration.addResource(new org.apache.hadoop.fs.Path(hdfsConfDirLoc + File.separator + "core-site.xml"));
            configuration.addResource(new org.apache.hadoop.fs.Path(hdfsConfDirLoc + File.separator + "hdfs-site.xml"));
            
            String hadoopSecurityAuthtication = configuration.get("hadoop.security.authentication");
            LOG.log(Level.FINE, "HDFS Authentication type " + hadoopSecurityAuthtication);
            
            // Only "simple" and "kerberos" change the login. For any other value, the loaded
            // configuration is returned with the login left as it was.
            if (hadoopSecurityAuthtication.equalsIgnoreCase("simple")) {
                LOG.log(Level.FINE, "Using simple authentication to connect HDFS.");
                String hdfsUser = SIJNDIManager.getValue("HDFS_USER");
                UserGroupInformation ugi = UserGroupInformation.createRemoteUser(hdfsUser);
                UserGroupInformation.setConfiguration(configuration);
                // UserGroupInformation holds its login user statically, so this sets the HDFS
                // identity for the whole JVM, not just this request.
                UserGroupInformation.setLoginUser(ugi);
            }
            
            if (hadoopSecurityAuthtication.equalsIgnoreCase("kerberos")) {
                LOG.log(Level.FINE, "Using kerberos authentication to connect HDFS.");
                UserGroupInformation ugi = UserGroupInformation.getLoginUser();
                // When the current login already comes from a keytab, its ticket is only checked
                // and renewed if needed, rather than logging in again on every file.
                if (ugi.isFromKeytab()) {
                    ugi.checkTGTAndReloginFromKeytab();
                } else {
                    // Otherwise the process logs in once from the keytab named in JNDI, and later
                    // calls take the keytab branch above.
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
        }finally{
        	 LOG.exiting(CLASS_NAME, "getHDFSConfiguration");
        }
    }

}
