package com.ibm.sifs.voice.services.resource;

import com.ibm.sifs.voice.services.pojo.MetaDataRecords;
import com.ibm.sifs.voice.services.pojo.ResponseObject;
import com.ibm.sifs.voice.services.util.Cloud9ServiceTimeUtil;
import com.ibm.sifs.voice.services.util.SIFSCloud9AdaptorConfigurationManager;
import com.ibm.sifs.voice.services.util.SIFSCloud9AdaptorInvalidRequestException;
import com.ibm.sifs.voice.services.util.SIFSCloud9AdaptorServiceException;
import com.ibm.websphere.jaxrs20.multipart.IAttachment;
import com.ibm.websphere.jaxrs20.multipart.IMultipartBody;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.net.ssl.SSLContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * REST endpoints for the Cloud9 pbx, shoutdown and ringdown call record
 * adaptors.
 *
 */
@Path("/")
public class Cloud9AdaptorService {
	private static final String CLASS_NAME = Cloud9AdaptorService.class
			.getName();

	private static final Logger LOG = Logger.getLogger(CLASS_NAME);

	/**
	 * Filled by parseIncomingMultpartMessage and read afterwards by the endpoint and mapping
	 * methods within the same request. parseIncomingMultpartMessage must therefore run first.
	 */
	private MetaDataRecords metaDataRecds;

	// Final Output date format after processing the request.
	public SimpleDateFormat outFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * Method for parsing Pbx request.
	 * 
	 * @param multipartBody
	 *            Object of the multipart incoming request
	 * @return Response object of the success or failure status of the request.
	 */
	@POST
	@Path("/pbxs")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces({ MediaType.APPLICATION_JSON })
	public Response parsePbxRequest(IMultipartBody multipartBody) {
		long startResponseTime = System.nanoTime();
		LOG.entering(CLASS_NAME, "parsePbxRequest");
		try {

			// Ordering: the multipart parse sets metaDataRecds, the mapping consumes the metadata
			// stream and stores the original JSON, and posting consumes and closes the audio
			// stream.
			parseIncomingMultpartMessage(multipartBody);

			// Parse and map the metadata as per the agreed format.
			String mappedPbxDownJsonObject = parseAndMapPbxJson(metaDataRecds
					.getMetadataStream());

			// Send message to Ingestion service
			postMessageToIngestionService(mappedPbxDownJsonObject,
					metaDataRecds.getAudioStream());
			LOG.log(Level.FINE,
							"All the processing is completed, creating response message now. ");
			LOG.log(Level.INFO, "VCAJ0003I pbx call record has been processed using cloud9 pbx adaptor "
					+ Cloud9ServiceTimeUtil.convertNanoToMillSecs(
							startResponseTime, System.nanoTime()) + " milli seconds");

			// The body is the metadata as received, re-serialised by org.json, not the mapped
			// JSON.
			return Response.status(Response.Status.CREATED)
					.type(MediaType.APPLICATION_JSON)
					.entity(metaDataRecds.getOriginalMetadataJson()).build();
		} catch (SIFSCloud9AdaptorInvalidRequestException invalidRequestEx) {
			LOG.log(Level.INFO, "VCAJ0004E pbx call record processing error");
			JSONObject obj = new JSONObject();
			obj.put("error",
					"Verify the input request. "
							+ invalidRequestEx.getMessage());
			return Response.status(Response.Status.BAD_REQUEST)
					.type(MediaType.APPLICATION_JSON).entity(obj.toString()).build();
		} catch (SIFSCloud9AdaptorServiceException serviceEx) {
			LOG.log(Level.INFO, "VCAJ0004E pbx call record processing error");
			JSONObject obj = new JSONObject();
			obj.put("error", serviceEx.getMessage());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.type(MediaType.APPLICATION_JSON).entity(obj.toString()).build();
		} catch (Exception e) {
			LOG.log(Level.INFO, "VCAJ0004E pbx call record processing error");
			LOG.log(Level.SEVERE, "Error : " + e.getMessage(), e);
			LOG.log(Level.SEVERE, "Error happened while processing the request. ");
			JSONObject obj = new JSONObject();
			obj.put("error", e.getMessage());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.type(MediaType.APPLICATION_JSON).entity(obj.toString()).build();
		} finally {
			LOG.exiting(CLASS_NAME, "parsePbxRequest");
		}

	}

	/**
	 * Method for parsing the shoutdown request.
	 * 
	 * @param multipartBody
	 *            Object of the multipart incoming request
	 * @return Response object of the success or failure status of the
	 *         shoutdown request.
	 */
	@POST
	@Path("/shoutdowns")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces({ MediaType.APPLICATION_JSON })
	public Response parseShoutDownRequest(IMultipartBody multipartBody) {
		long startResponseTime = System.nanoTime();
		LOG.entering(CLASS_NAME, "parseShoutDownRequest");
		try {

			parseIncomingMultpartMessage(multipartBody);

			// Parse and map the metadata as per the agreed format.
			String mappedShoutDownDownJsonObject = parseAndMapShoutDownJson(metaDataRecds
					.getMetadataStream());

			// Send message to Ingestion service
			postMessageToIngestionService(mappedShoutDownDownJsonObject,
					metaDataRecds.getAudioStream());
			LOG.log(Level.FINE,
							"All the processing is completed, creating response message now. ");
			LOG.log(Level.INFO, "VCAJ0005I shoutdown call record has been processed using cloud9 shoutdown adaptor "
					+ Cloud9ServiceTimeUtil.convertNanoToMillSecs(
							startResponseTime, System.nanoTime()) + " milli seconds");
			return Response.status(Response.Status.CREATED)
					.type(MediaType.APPLICATION_JSON)
					.entity(metaDataRecds.getOriginalMetadataJson()).build();
		} catch (SIFSCloud9AdaptorInvalidRequestException invalidRequestEx) {
			LOG.log(Level.INFO, "VCAJ0006E shoutdown call record processing error");
			JSONObject obj = new JSONObject();
			obj.put("error",
					"Verify the input request. "
							+ invalidRequestEx.getMessage());

			return Response.status(Response.Status.BAD_REQUEST)
					.type(MediaType.APPLICATION_JSON).entity(obj.toString()).build();
		} catch (SIFSCloud9AdaptorServiceException serviceEx) {
			LOG.log(Level.INFO, "VCAJ0006E shoutdown call record processing error");
			JSONObject obj = new JSONObject();
			obj.put("error", serviceEx.getMessage());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.type(MediaType.APPLICATION_JSON).entity(obj.toString()).build();
		} catch (Exception e) {
			LOG.log(Level.INFO, "VCAJ0006E shoutdown call record processing error");
			LOG.log(Level.SEVERE, "Error : " + e.getMessage(), e);
			LOG.log(Level.SEVERE, "Error happened while processing the request. ");
			JSONObject obj = new JSONObject();
			obj.put("error", e.getMessage());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.type(MediaType.APPLICATION_JSON).entity(obj.toString()).build();
		} finally {
			LOG.exiting(CLASS_NAME, "parseShoutDownRequest");
		}

	}

	/**
	 * Method for parsing the RingDown request.
	 * 
	 * @param multipartBody
	 *            Object of the multipart incoming request
	 * @return Response object of the success or failure status of the ringdown
	 *         request.
	 */
	@POST
	@Path("/ringdowns")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces({ MediaType.APPLICATION_JSON })
	public Response parseRingDownRequest(IMultipartBody multipartBody) {
		long startResponseTime = System.nanoTime();
		LOG.entering(CLASS_NAME, "parseRingDownRequest");
		try {
			parseIncomingMultpartMessage(multipartBody);

			// Parse and map the metadata as per the agreed format.
			String mappedRingDownDownJsonObject = parseAndMapRingDownJson(metaDataRecds
					.getMetadataStream());
			
			// Send message to Ingestion service
			postMessageToIngestionService(mappedRingDownDownJsonObject,
					metaDataRecds.getAudioStream());
			LOG.log(Level.FINE,
							"All the processing is completed, creating response message now. ");
			LOG.log(Level.INFO, "VCAJ0007I ringdown call record has been processed using cloud9 ringdown adaptor "
					+ Cloud9ServiceTimeUtil.convertNanoToMillSecs(
							startResponseTime, System.nanoTime()) + " milli seconds");
			return Response.status(Response.Status.CREATED)
					.type(MediaType.APPLICATION_JSON)
					.entity(metaDataRecds.getOriginalMetadataJson()).build();
		} catch (SIFSCloud9AdaptorInvalidRequestException invalidRequestEx) {
			LOG.log(Level.INFO, "VCAJ0008E ringdown call record processing error");
			JSONObject obj = new JSONObject();
			obj.put("error",
					"Verify the input request. "
							+ invalidRequestEx.getMessage());
			return Response.status(Response.Status.BAD_REQUEST)
					.type(MediaType.APPLICATION_JSON).entity(obj.toString()).build();
		} catch (SIFSCloud9AdaptorServiceException serviceEx) {
			LOG.log(Level.INFO, "VCAJ0008E ringdown call record processing error");
			JSONObject obj = new JSONObject();
			obj.put("error", serviceEx.getMessage());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.type(MediaType.APPLICATION_JSON).entity(obj.toString()).build();
		} catch (Exception e) {
			LOG.log(Level.INFO, "VCAJ0008E ringdown call record processing error");
			LOG.log(Level.SEVERE, "Error : " + e.getMessage(), e);
			LOG.log(Level.SEVERE, "Error happened while processing the request. ");
			JSONObject obj = new JSONObject();
			obj.put("error", e.getMessage());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.type(MediaType.APPLICATION_JSON).entity(obj.toString()).build();
		} finally {
			LOG.exiting(CLASS_NAME, "parseRingDownRequest");
		}

	}

	/**
	 * Method for parsing the incoming mutli part request and identifying the
	 * audio data part and metadata part.
	 * 
	 * @param multipartBody
	 *            Object of the multipart incoming request
	 * @throws SIFSCloud9AdaptorInvalidRequestException
	 *             Exception represents any invalid input requests.
	 * @throws SIFSCloud9AdaptorServiceException
	 *             Exception represents any unhandled service exception.
	 */

	private void parseIncomingMultpartMessage(IMultipartBody multipartBody)
			throws SIFSCloud9AdaptorInvalidRequestException,
			SIFSCloud9AdaptorServiceException {
		LOG.entering(CLASS_NAME, "parseIncomingMultpartMessage");

		try {
			List<IAttachment> attachments = multipartBody.getAllAttachments();
			LOG.log(Level.FINE,
					"Attachment size: " + attachments.size());
			// The incoming multipart request should have two parts,
			// otherwise it is an invalid request from the client.
			if (attachments.size() < 2) {
				throw new SIFSCloud9AdaptorInvalidRequestException(
						"The input request should contain 2 attachments. Current request contains "
								+ attachments.size() + " attachment.");
			}
			metaDataRecds = new MetaDataRecords();
			Iterator<IAttachment> itrAttachment = attachments.iterator();
			while (itrAttachment.hasNext()) {
				IAttachment attachment = itrAttachment.next();
				if (attachment == null) {
					continue;
				}
				DataHandler dataHandler = attachment.getDataHandler();
				InputStream stream = dataHandler.getInputStream();
				MultivaluedMap<String, String> map = attachment.getHeaders();
				String contentType = map.getFirst("Content-Type");
				LOG.log(Level.FINE, "contentType : " + contentType);
				// The part name is taken from the Content-Disposition header, for example
				// form-data; name="callRecord"; filename="x". Each ';' segment is split on '=',
				// and quotes are stripped from the value. "filename" does not start with "name",
				// so only the name entry sets partName. A part without this header makes split
				// throw, and that is reported as a service exception.
				String[] contentDisposition = map.getFirst(
						"Content-Disposition").split(";");
				String partName = null;
				for (String tempName : contentDisposition) {

					String[] names = tempName.split("=");
					LOG.log(Level.FINE, "tempName: " + tempName);
					if (names != null && names.length > 1) {
						String value = names[1].trim().replaceAll("\"", "");
						if (names[0].trim().startsWith("name"))
							partName = value;

					}
				}

				// Names match case-insensitively. Parts with any other name are ignored, and a
				// later part with the same name replaces an earlier one.
				if (partName != null && partName.equalsIgnoreCase("callRecord")) {

					metaDataRecds.setMetadataStream(stream);
				} else if (partName != null
						&& partName.equalsIgnoreCase("callRecordFile")) {

					metaDataRecds.setAudioStream(stream);
				}
			}
			// Both streams must be found. Two parts with the wrong names still end here as an
			// invalid request.
			if (metaDataRecds.getMetadataStream() == null
					| metaDataRecds.getAudioStream() == null) {
				LOG.log(Level.SEVERE,
						"The multipart request data is invalid. The multipart should conatin two parts, first part as metadata against name=callRecord "
								+ "and second part as audiodata against name=callRecordFile");
				throw new SIFSCloud9AdaptorInvalidRequestException(
						"The multipart request data is invalid. The multipart should conatin two parts, first part as metadata against name=callRecord "
								+ "and second part as audiodata against name=callRecordFile");
			}
		} catch (SIFSCloud9AdaptorInvalidRequestException invalidRequestEx) {
			throw invalidRequestEx;
		} catch (Exception ex) {
			LOG.log(Level.SEVERE,
					"unable to handle multipart request" + ex.getMessage(), ex);
			throw new SIFSCloud9AdaptorServiceException(
					"unable to handle multipart request" + ex.getMessage(), ex);

		} finally {

			LOG.exiting(CLASS_NAME, "parseIncomingMultpartMessage");
		}

	}

	/**
	 * Method for iterating metadata and altering the required nested fields to
	 * transform it to desired json format for PBX call.
	 * 
	 * @param metadataStrPbxStream
	 *            Inputstream of metadata json
	 * @return Transformed json string of the Metadata.
	 * @throws SIFSCloud9AdaptorServiceException
	 *             Exception represents error during service request handling.
	 * @throws IOException
	 *             Exception represents any IO related errors like socket
	 *             connection, network issues.
	 */
	private String parseAndMapPbxJson(InputStream metadataStrPbxStream)
			throws SIFSCloud9AdaptorServiceException, IOException {

		LOG.entering(CLASS_NAME, "parseAndMapPbxJson");
		try {

			String metadataPbxString = IOUtils.toString(metadataStrPbxStream);

			JSONObject parentJsonObject = new JSONObject(metadataPbxString);

			// The received metadata is kept as parsed JSON because the endpoint returns it as the
			// 201 body, not the mapped object. This call must therefore happen before the mapping
			// can fail.
			metaDataRecds.setOriginalMetadataJson(parentJsonObject.toString());

			JSONObject userInfoChildObject = (JSONObject) parentJsonObject
					.get("UserInfo");
			JSONObject fileDetailsChildObject = (JSONObject) parentJsonObject
					.get("RecordingFile");

			// Creating an empty JSON Object
			JSONObject mappedPbxJsonObject = new JSONObject();

			// Nested object for Initiator
			JSONObject initiatorNestedJsonObj = new JSONObject();
			initiatorNestedJsonObj.put("ContactID",
					userInfoChildObject.get("UserName"));
			initiatorNestedJsonObj.put("Name",
					"");
			initiatorNestedJsonObj.put("DeviceID",
					"");
			initiatorNestedJsonObj
					.put("CallStartTimeStamp",
							formatTimeStampForOtherDateValues((String) parentJsonObject
									.get("StartTime")));
			initiatorNestedJsonObj
					.put("CallEndTimeStamp",
							formatTimeStampForOtherDateValues((String) parentJsonObject
									.get("StopTime")));
			mappedPbxJsonObject.put("Initiator",
					initiatorNestedJsonObj);

			// Nested object for Participants
			JSONArray participantsList = new JSONArray();
			JSONObject childParticipantsJsonObj = new JSONObject();
			JSONArray connectedNumbersArray = (JSONArray) parentJsonObject
					.get("ConnectedNumbers");
			// Connected numbers come as a json array; the first element is
			// used as the contact id.
			childParticipantsJsonObj.put("ContactID",
					connectedNumbersArray.get(0));
			childParticipantsJsonObj
					.put("Name",
							parentJsonObject
									.get("FarEndContactName"));
			childParticipantsJsonObj.put("DeviceID",
					"");
			childParticipantsJsonObj
					.put("CallStartTimeStamp",
							formatTimeStampForOtherDateValues((String) parentJsonObject
									.get("StartTime")));
			childParticipantsJsonObj
					.put("CallEndTimeStamp",
							formatTimeStampForOtherDateValues((String) parentJsonObject
									.get("StopTime")));
			participantsList.put(childParticipantsJsonObj);
			mappedPbxJsonObject.put("Participants",
					participantsList);

			// Processing file names here
			String audioFileName = (String) fileDetailsChildObject
					.get("FileName");
			// GlobalCommId is the file name up to its last dot, so "rec123.wav" gives "rec123" and
			// "a.b.wav" gives "a.b". A name with no dot makes lastIndexOf return -1, and substring
			// then throws, which ends as a 500.
			String gcid = audioFileName
					.substring(0, audioFileName.lastIndexOf('.'));
			mappedPbxJsonObject.put("AudioFileName",
					audioFileName);

			mappedPbxJsonObject
					.put("CallStartTimeStamp",
							formatTimeStampForOtherDateValues((String) parentJsonObject
									.get("StartTime")));

			mappedPbxJsonObject
					.put("CallEndTimeStamp",
							formatTimeStampForOtherDateValues((String) parentJsonObject
									.get("StopTime")));

			// Contact IDs in this record are user names, hence the fixed loginname type.
			mappedPbxJsonObject.put("GlobalCommId", gcid);
			// Contact id type is always loginname.
			mappedPbxJsonObject.put(
					"ContactIDType",
					"loginname");

			LOG.log(Level.FINE, "mapped JSON Object for PBX: " + mappedPbxJsonObject);

			return mappedPbxJsonObject.toString();
		} catch (Exception ex) {
			IOUtils.closeQuietly(metaDataRecds.getAudioStream());
			LOG.log(Level.SEVERE,
					"Unable to parse metadata." + ex.getMessage(), ex);
			throw new SIFSCloud9AdaptorServiceException(
					"Unable to parse metadata." + ex.getMessage());
		} finally {
			// The metadata stream is closed here whether or not mapping succeeds. The audio stream
			// is closed after posting, or in the catch above when mapping fails.
			if (metadataStrPbxStream != null)
				metadataStrPbxStream.close();
			LOG.exiting(CLASS_NAME, "parseAndMapPbxJson");
		}
	}

	/**
	 * Method for iterating metadata and altering the required nested fields to
	 * transform it to desired json format for shoutdown call.
	 * 
	 * @param metadataStrShoutDownStream
	 *            Inputstream of shoutdown metadata json
	 * @return Transformed json string of the Metadata.
	 * @throws SIFSCloud9AdaptorServiceException
	 *             Exception represents error during service request handling.
	 * @throws IOException
	 *             Exception represents any IO related errors like socket
	 *             connection, network issues.
	 */
	private String parseAndMapShoutDownJson(InputStream metadataStrShoutDownStream)
			throws SIFSCloud9AdaptorServiceException, IOException {

		LOG.entering(CLASS_NAME, "parseAndMapShoutDownJson");
		try {

			String metadataShoutDownString = IOUtils
					.toString(metadataStrShoutDownStream);

			JSONObject parentJsonObject = new JSONObject(
					metadataShoutDownString);

			metaDataRecds.setOriginalMetadataJson(parentJsonObject.toString());

			JSONObject userInfoChildObject = (JSONObject) parentJsonObject
					.get("UserInfo");

			JSONObject fileDetailsChildObject = (JSONObject) parentJsonObject
					.get("RecordingFile");

			// Creating an empty JSON Object
			JSONObject mappedShoutDownJsonObject = new JSONObject();

			// Nested object for Participants
			JSONArray participantsList = new JSONArray();
			// Far end users may belong to different activity records.
			// Hence iterate through activity records and farendusers list.
			JSONArray activityRecordsArray = (JSONArray) parentJsonObject
					.get("ActivityRecords");

			Date maximumCallEndDateAmongAllActivityRecds = null;
			for (int k = 0; k < activityRecordsArray.length(); k++) {
				JSONObject eachActivityRecords = activityRecordsArray
						.getJSONObject(k);
				
				// Each far-end user becomes one participant carrying the start and stop times of
				// its own activity record. The same user appearing in two records is listed twice.
				JSONArray farEndUserObjectForEachActivityArray = (JSONArray) eachActivityRecords
						.get("FarEndUsers");
				for (int j = 0; j < farEndUserObjectForEachActivityArray.length(); j++) {
					JSONObject userNameObject = farEndUserObjectForEachActivityArray
							.getJSONObject(j);
					JSONObject childParticipantsJsonObj = new JSONObject();
					childParticipantsJsonObj
							.put("ContactID",
									userNameObject
											.get("UserName"));
					childParticipantsJsonObj.put(
							"Name",
							"");
					childParticipantsJsonObj
							.put("DeviceID",
									"");
					childParticipantsJsonObj
							.put("CallStartTimeStamp",
									formatTimeStampForOtherDateValues((String) eachActivityRecords
											.get("StartTime")));
					// The formatted end time is kept in a variable because it is written to the
					// participant and also re-parsed for the maximum.
					String callEndTime = formatTimeStampForOtherDateValues((String) eachActivityRecords
							.get("StopTime"));

					childParticipantsJsonObj.put(
							"CallEndTimeStamp", callEndTime);
					
					// The end time is re-parsed from its formatted string so that end times from
					// every activity record can be compared. The latest one becomes the call end
					// time for the initiator and for the whole call.
					Date callEndDateTime = outFormat.parse(callEndTime);
					if (maximumCallEndDateAmongAllActivityRecds == null
							|| maximumCallEndDateAmongAllActivityRecds
									.before(callEndDateTime)) {
						maximumCallEndDateAmongAllActivityRecds = callEndDateTime;
					}
					participantsList.put(childParticipantsJsonObj);
				}
			}
			mappedShoutDownJsonObject.put(
					"Participants", participantsList);

			// Nested object for Initiator
			JSONObject initiatorNestedJsonObj = new JSONObject();
			initiatorNestedJsonObj.put("ContactID",
					userInfoChildObject.get("UserName"));
			initiatorNestedJsonObj.put("Name",
					"");
			initiatorNestedJsonObj.put("DeviceID",
					"");
			// The cast needs TimeStampForCallStart to arrive as a JSON number large enough for
			// org.json to hold it as a Long. A string or a small int value fails the cast and
			// becomes a service exception.
			initiatorNestedJsonObj
					.put("CallStartTimeStamp",
							formatTimeStampForCallStartDateInEpochFormat((Long) parentJsonObject
									.get("TimeStampForCallStart")));
			// The end time stays empty when there are no activity records or none has far-end
			// users.
			if (maximumCallEndDateAmongAllActivityRecds != null)
				initiatorNestedJsonObj.put(
						"CallEndTimeStamp",
						outFormat.format(maximumCallEndDateAmongAllActivityRecds));
			else
				initiatorNestedJsonObj.put(
						"CallEndTimeStamp",
						"");

			mappedShoutDownJsonObject.put("Initiator",
					initiatorNestedJsonObj);

			// Processing file names here
			String audioFileName = (String) fileDetailsChildObject
					.get("FileName");
			String gcid = audioFileName
					.substring(0, audioFileName.lastIndexOf('.'));
			mappedShoutDownJsonObject.put(
					"AudioFileName", audioFileName);

			// The top-level start time repeats the initiator's, taken from the epoch value rather
			// than from any activity record.
			mappedShoutDownJsonObject
					.put("CallStartTimeStamp",
							formatTimeStampForCallStartDateInEpochFormat((Long) parentJsonObject
									.get("TimeStampForCallStart")));

			if (maximumCallEndDateAmongAllActivityRecds != null)
				mappedShoutDownJsonObject.put(
						"CallEndTimeStamp",
						outFormat.format(maximumCallEndDateAmongAllActivityRecds));
			else
				mappedShoutDownJsonObject.put(
						"CallEndTimeStamp",
						"");

			mappedShoutDownJsonObject.put("GlobalCommId", gcid);
			// Contact id type is always loginname.
			mappedShoutDownJsonObject.put("ContactIDType",
					"loginname");

			LOG.log(Level.FINE, "mapped JSON Object for ShoutDown: " + mappedShoutDownJsonObject);

			return mappedShoutDownJsonObject.toString();

		} catch (Exception ex) {
			IOUtils.closeQuietly(metaDataRecds.getAudioStream());
			LOG.log(Level.SEVERE,
					"Unable to parse metadata." + ex.getMessage(), ex);
			throw new SIFSCloud9AdaptorServiceException(
					"Unable to parse metadata." + ex.getMessage());
		} finally {
			if (metadataStrShoutDownStream != null)
				metadataStrShoutDownStream.close();
			
			LOG.exiting(CLASS_NAME, "parseAndMapShoutDownJson");
		}

	}

	/**
	 * Method for iterating metadata and altering the required nested fields to
	 * transform it to desired json format for ring down call.
	 * 
	 * @param metadataStrRingdownStream
	 *            Inputstream of ringdown metadata json
	 * @return Transformed json string of the Metadata.
	 * @throws SIFSCloud9AdaptorServiceException
	 *             Exception represents error during service request handling.
	 * @throws IOException
	 *             Exception represents any IO related errors like socket
	 *             connection, network issues.
	 */
	private String parseAndMapRingDownJson(InputStream metadataStrRingdownStream)
			throws SIFSCloud9AdaptorServiceException, IOException {

		LOG.entering(CLASS_NAME, "parseAndMapRingDownJson");
		
		try {

			String metadataRingDownString = IOUtils
					.toString(metadataStrRingdownStream);

			JSONObject parentJsonObject = new JSONObject(metadataRingDownString);

			metaDataRecds.setOriginalMetadataJson(parentJsonObject.toString());

			JSONObject userInfoChildObject = (JSONObject) parentJsonObject
					.get("UserInfo");

			JSONObject fileDetailsChildObject = (JSONObject) parentJsonObject
					.get("RecordingFile");

			// Creating an empty JSON Object
			JSONObject mappedRingDownJsonObject = new JSONObject();

			// Nested object for Participants
			JSONArray participantsList = new JSONArray();

			JSONObject activityRecordObject = (JSONObject) parentJsonObject
					.get("ActivityRecord");
			JSONArray farEndUserObjectForEachActivityArray = (JSONArray) activityRecordObject
					.get("FarEndUsers");
			// There is a single ActivityRecord here, so every participant shares its StopTime. The
			// maximum is therefore that StopTime whenever at least one far-end user exists.
			Date maximumCallEndDateAmongAllActivityRecds = null;
			for (int k = 0; k < farEndUserObjectForEachActivityArray.length(); k++) {
				JSONObject userNameObject = farEndUserObjectForEachActivityArray
						.getJSONObject(k);
				JSONObject childParticipantsJsonObj = new JSONObject();
				childParticipantsJsonObj.put(
						"ContactID",
						userNameObject
								.get("UserName"));
				childParticipantsJsonObj.put(
						"Name",
						"");
				childParticipantsJsonObj.put(
						"DeviceID",
						"");
				childParticipantsJsonObj
						.put("CallStartTimeStamp",
								formatTimeStampForOtherDateValues((String) activityRecordObject
										.get("StartTime")));

				String callEndTime = formatTimeStampForOtherDateValues((String) activityRecordObject
						.get("StopTime"));

				childParticipantsJsonObj.put(
						"CallEndTimeStamp", callEndTime);

				Date callEndDateTime = outFormat.parse(callEndTime);
				if (maximumCallEndDateAmongAllActivityRecds == null
						|| maximumCallEndDateAmongAllActivityRecds
								.before(callEndDateTime)) {
					maximumCallEndDateAmongAllActivityRecds = callEndDateTime;
				}

				participantsList.put(childParticipantsJsonObj);

			}

			mappedRingDownJsonObject.put(
					"Participants", participantsList);

			// Nested object for Initiator
			JSONObject initiatorNestedJsonObj = new JSONObject();
			initiatorNestedJsonObj.put("ContactID",
					userInfoChildObject.get("UserName"));
			initiatorNestedJsonObj.put("Name",
					"");
			initiatorNestedJsonObj.put("DeviceID",
					"");
			initiatorNestedJsonObj
					.put("CallStartTimeStamp",
							formatTimeStampForCallStartDateInyyyyMMddFormat((Long) parentJsonObject
									.get("TimeStampForCallStart")));

			if (maximumCallEndDateAmongAllActivityRecds != null)
				initiatorNestedJsonObj.put(
						"CallEndTimeStamp",
						outFormat.format(maximumCallEndDateAmongAllActivityRecds));
			else
				initiatorNestedJsonObj.put(
						"CallEndTimeStamp",
						"");
			mappedRingDownJsonObject.put("Initiator",
					initiatorNestedJsonObj);

			// Processing file names here
			String audioFileName = (String) fileDetailsChildObject
					.get("FileName");
			String gcid = audioFileName
					.substring(0, audioFileName.lastIndexOf('.'));
			mappedRingDownJsonObject.put(
					"AudioFileName", audioFileName);

			// Ringdown start times are digit strings, not epoch milliseconds, so the yyyyMMdd
			// variant is used here.
			mappedRingDownJsonObject
					.put("CallStartTimeStamp",
							formatTimeStampForCallStartDateInyyyyMMddFormat((Long) parentJsonObject
									.get("TimeStampForCallStart")));

			if (maximumCallEndDateAmongAllActivityRecds != null)
				mappedRingDownJsonObject.put(
						"CallEndTimeStamp",
						outFormat.format(maximumCallEndDateAmongAllActivityRecds));
			else
				mappedRingDownJsonObject.put(
						"CallEndTimeStamp",
						"");

			mappedRingDownJsonObject.put("GlobalCommId", gcid);
			// Contact id type is always loginname.
			mappedRingDownJsonObject.put(
					"ContactIDType",
					"loginname");

			LOG.log(Level.FINE, "mapped JSON Object for RingDown: " + mappedRingDownJsonObject);
			
			return mappedRingDownJsonObject.toString();

		} catch (Exception ex) {
			IOUtils.closeQuietly(metaDataRecds.getAudioStream());
			LOG.log(Level.SEVERE,
					"Unable to parse metadata." + ex.getMessage(), ex);
			throw new SIFSCloud9AdaptorServiceException(
					"Unable to parse metadata." + ex.getMessage());
		} finally {
			if (metadataStrRingdownStream != null)
				metadataStrRingdownStream.close();
			
			LOG.exiting(CLASS_NAME, "parseAndMapRingDownJson");
		}

	}

	/**
	 * Method for formatting the epoch date value from the shoutdown call to
	 * required format yyyy-MM-dd HH:mm:ss.
	 * 
	 * @param callStartTimeStamp
	 *            Epoch time format.
	 * @return Formatted String value of date.
	 * @throws SIFSCloud9AdaptorServiceException
	 *             Exception represents any unhandled service exception.
	 */
	private String formatTimeStampForCallStartDateInEpochFormat(Long callStartTimeStamp)
			throws SIFSCloud9AdaptorServiceException {
		
		LOG.entering(CLASS_NAME, "formatTimeStampForCallStartDateInEpochFormat");
		
		try {
			// The value is taken as milliseconds since the epoch. It is formatted in the server's
			// default time zone.
			Date date = new Date(callStartTimeStamp);
			String formatted = outFormat.format(date);
			return formatted;

		} catch (Exception ex) {
			LOG.log(Level.SEVERE,
					"Unable to parse timestamp value from metadata."
							+ ex.getMessage(), ex);
			throw new SIFSCloud9AdaptorServiceException(
					"Unable to parse timestamp value from metadata."
							+ ex.getMessage());
		} finally {
			LOG.exiting(CLASS_NAME, "formatTimeStampForCallStartDateInEpochFormat");
		}

	}

	/**
	 * Method for formatting the date in yyyyMMddHHmmss format to required
	 * format yyyy-MM-dd HH:mm:ss. Also Defaults to 00 if it is not provided.
	 * 
	 * @param callStartTimeStamp
	 *            Date in yyyyMMddHHmmss format
	 * @return Formatted String value of date.
	 * @throws SIFSCloud9AdaptorServiceException
	 *             Exception represents any unhandled service exception.
	 */
	private String formatTimeStampForCallStartDateInyyyyMMddFormat(Long callStartTimeStamp)
			throws SIFSCloud9AdaptorServiceException {
		
		LOG.entering(CLASS_NAME, "formatTimeStampForCallStartDateInyyyyMMddFormat");
		String inFormatWithSecondsValue = "yyyyMMddHHmmss";
		String inFormatWithoutSecondsValue = "yyyyMMddHHmm";
		
		SimpleDateFormat inFormat = null;
		try {

			// Both twelve and fourteen digit values exceed the int range, so org.json yields a
			// Long for them and the caller's cast holds.
			String callStartDateTime = Long.toString(callStartTimeStamp);

			// The number is read as digits. Fourteen digits keep their seconds, and twelve digits
			// get seconds of 00. Any other length returns null.
			if (isValidFormat(inFormatWithSecondsValue, callStartDateTime)) {
				inFormat = new SimpleDateFormat(inFormatWithSecondsValue);
				return outFormat.format(inFormat.parse(callStartDateTime));
			} else if (isValidFormat(inFormatWithoutSecondsValue, callStartDateTime)) {
				inFormat = new SimpleDateFormat(inFormatWithoutSecondsValue);
				return outFormat.format(inFormat.parse(callStartDateTime));
			}

			return null;

		} catch (Exception ex) {
			LOG.log(Level.SEVERE,
					"Unable to parse timestamp value from metadata."
							+ ex.getMessage(), ex);
			throw new SIFSCloud9AdaptorServiceException(
					"Unable to parse timestamp value from metadata."
							+ ex.getMessage());
		} finally {
			LOG.exiting(CLASS_NAME, "formatTimeStampForCallStartDateInyyyyMMddFormat");
		}

	}

	/**
	 * Method for formatting the call start and call end dates to required
	 * format yyyy-MM-dd HH:mm:ss. Also Defaults to 00 if it is not provided.
	 * 
	 * @param dateTime
	 *            Date in MM/dd/yyyy HH:mm:ss format or MM/dd/yyyy HH:mm format
	 * @return Formatted String value of date.
	 * @throws SIFSCloud9AdaptorServiceException
	 *             Exception represents any unhandled service exception.
	 */
	private String formatTimeStampForOtherDateValues(String dateTime)
			throws SIFSCloud9AdaptorServiceException {
		
		LOG.entering(CLASS_NAME, "formatTimeStampForOtherDateValues");
		String inFormatWithSecondsValue = "MM/dd/yyyy HH:mm:ss";
		String inFormatWithoutSecondsValue = "MM/dd/yyyy HH:mm";
		SimpleDateFormat inFormat = null;
		
		try {
			// The seconds pattern is tried first. A value without seconds fails it and falls
			// through to the minute pattern, so its seconds become 00 (a time of 09:30 comes out
			// as 09:30:00).
			if (isValidFormat(inFormatWithSecondsValue, dateTime)) {
				inFormat = new SimpleDateFormat(inFormatWithSecondsValue);
				return outFormat.format(inFormat.parse(dateTime));
			} else if (isValidFormat(inFormatWithoutSecondsValue, dateTime)) {
				inFormat = new SimpleDateFormat(inFormatWithoutSecondsValue);
				return outFormat.format(inFormat.parse(dateTime));
			}

			// Null is returned when neither pattern matches. org.json's put with a null value
			// removes the key, so in the PBX mapping that timestamp field is simply left out. In
			// the shoutdown and ringdown loops the null end time then reaches outFormat.parse, and
			// the catch there turns it into a service exception.
			return null;

		} catch (Exception ex) {
			LOG.log(Level.SEVERE,
					"Unable to parse timestamp value from metadata."
							+ ex.getMessage(), ex);
			throw new SIFSCloud9AdaptorServiceException(
					"Unable to parse timestamp value from metadata."
							+ ex.getMessage());
		} finally {
			LOG.exiting(CLASS_NAME, "formatTimeStampForOtherDateValues");
		}

	}

	/**
	 * Method written to verify other date time values
	 * 
	 * @param format
	 *            Date format pattern to check against
	 * @param value
	 *            String value of the date
	 * @return true if the value matches the format exactly, otherwise false.
	 */
	private boolean isValidFormat(String format, String value) {
		Date date = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			date = sdf.parse(value);

			// Round-trip check: the text is accepted only if formatting the parsed date gives back
			// exactly the same string. Lenient parses are rejected this way, and so are unpadded
			// fields. For example, "1/5/2020 9:05" parses but formats back as "01/05/2020 09:05",
			// so it is refused.
			if (!value.equals(sdf.format(date)))
				date = null;

		} catch (ParseException e) {
			// There is no point in error logs. since it is wrong format, this
			// method should return false
		}
		// returning true for valid date format ( or ) false for invalid date
		// format.
		return date != null;
	}

	/**
	 * Method for posting the metadata and audiostream to the ingestion service.
	 * 
	 * @param metaDataJson
	 *            Metadata that to be posted to Ingestion service.
	 * @param audioStream
	 *            Audio stream that to be posted to Ingestion service.
	 * @return Response object containing status code and corresponding
	 *         message.
	 * @throws SIFSCloud9AdaptorServiceException
	 *             Exception represents any unhandled service exception.
	 * @throws IOException
	 *             Exception represents any IO related errors like socket
	 *             connection, network issues.
	 */
	private ResponseObject postMessageToIngestionService(String metaDataJson,
			InputStream audioStream) throws SIFSCloud9AdaptorServiceException,
			IOException {
		LOG.entering(CLASS_NAME, "postMessageToIngestionService");
		CloseableHttpClient httpClient = null;
		try {

			String restUri = SIFSCloud9AdaptorConfigurationManager
					.getValue("INGESTION_URL");
			String restUser = SIFSCloud9AdaptorConfigurationManager
					.getValue("INGESTION_DIGEST_USER");
			// The password is stored Base64 encoded in the configuration.
			String restPassword = new String(java.util.Base64.getDecoder()
					.decode(SIFSCloud9AdaptorConfigurationManager
							.getValue("INGESTION_DIGEST_PASSWORD")));
			String digestAuthValue = SIFSCloud9AdaptorConfigurationManager
					.getValue("INGESTION_DIGEST_AUTH_VALUE");
			LOG.log(Level.FINE,
					"restUri for ingestion service: "
							+ restUri);
			HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();

			SSLContext sslContext = new SSLContextBuilder().build();
			httpClientBuilder.setSSLContext(sslContext);

			SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(
					sslContext);

			httpClientBuilder.setSSLSocketFactory(sslSocketFactory);

			httpClient = httpClientBuilder.build();

			// The GET is a probe sent with a digest header built from an empty realm and nonce. If
			// the service answers 401, its WWW-Authenticate challenge is kept, so the POST below
			// can carry a digest computed from the server's own realm and nonce.
			HttpGet httpget = new HttpGet(restUri);
			DigestScheme digestScheme = new DigestScheme();

			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
					restUser, restPassword);
			digestScheme.overrideParamter("realm", "");
			digestScheme.overrideParamter("nonce", "");
			httpget.addHeader(digestScheme.authenticate(creds, httpget, null));
			httpget.addHeader("auth", digestAuthValue);

			HttpResponse response = httpClient.execute(httpget);

			Header authHeader = null;

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
				authHeader = response.getFirstHeader("WWW-Authenticate");
				LOG.log(Level.FINE, "authHeader = "
						+ authHeader);
			}
			EntityUtils.consume(response.getEntity());

			HttpPost httpPost = new HttpPost(restUri);

			// The challenge from the probe seeds the same DigestScheme, so it must be processed
			// before the POST header is computed. Reusing the credentials and the scheme object
			// ties both requests to one digest session.
			digestScheme.processChallenge(authHeader);

			httpPost.addHeader(digestScheme.authenticate(creds, httpPost, null));
			// The same "auth" value is sent on both the probe and the POST.
			httpPost.addHeader("auth", digestAuthValue);

			MultipartEntityBuilder multiPartEntitybuilder = MultipartEntityBuilder
					.create();
			// BROWSER_COMPATIBLE mode writes the part headers in the simple form-data style.
			multiPartEntitybuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

			StringBody jsonBody = new StringBody(metaDataJson,
					ContentType.APPLICATION_JSON);
			InputStreamBody audioBody = new InputStreamBody(audioStream,
					ContentType.APPLICATION_OCTET_STREAM);

			// The outgoing part names are fixed: "metadata" carries the mapped JSON and
			// "audiofile" carries the raw audio bytes.
			multiPartEntitybuilder.addPart("metadata", jsonBody);
			multiPartEntitybuilder.addPart("audiofile", audioBody);

			HttpEntity entity = multiPartEntitybuilder.build();

			httpPost.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int httpResponseStatusCode = httpResponse.getStatusLine()
					.getStatusCode();
			// The reply body is read fully so that it can be logged and returned.
			String httpResponseMessage = EntityUtils.toString(httpResponse
					.getEntity());
			LOG.log(Level.FINE, "Response status code from ingestion service."
					+ httpResponseStatusCode);
			LOG.log(Level.FINE, "Response message from ingestion service."
					+ httpResponseMessage);
			if (httpResponseStatusCode < HttpStatus.SC_OK
					|| httpResponseStatusCode >= HttpStatus.SC_MULTIPLE_CHOICES) {
				throw new SIFSCloud9AdaptorServiceException(
						"Ingestion service returned status " + httpResponseStatusCode
								+ ". " + httpResponseMessage);
			}
			ResponseObject respObj = new ResponseObject();
			respObj.setResponseStatusCode(httpResponseStatusCode);
			respObj.setResponseMessage(httpResponseMessage);
			return respObj;

		} catch (Exception ex) {
			LOG.log(Level.SEVERE,
					"Unable to post the request." + ex.getMessage(), ex);
			throw new SIFSCloud9AdaptorServiceException(
					"Unable to post the request." + ex.getMessage());
		} finally {

			// The audio stream is closed after the POST, on both success and failure.
			if (audioStream != null)
				audioStream.close();
			if (httpClient != null)
				httpClient.close();
			
			LOG.exiting(CLASS_NAME, "postMessageToIngestionService");
		}

	}

}
