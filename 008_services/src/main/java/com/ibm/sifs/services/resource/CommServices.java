/*
 * Implements a REST resource under /commservice/v1 that ingests communication records as JSON and
 * serves reads and tag edits for them. createComm runs on one connection with autocommit off. It
 * builds a CommMapping, collects annotations and tags from the "features" array, and inserts the
 * mapping and its entity relationships only when the communication id is new. It then inserts or
 * updates the annotations and features, sends the raw JSON to Solr, and commits, rolling back on
 * any exception. The relationship rows link the initiator, as source, to each entity listed in the
 * "entityFeature" feature through the "mentions" relation type, creating missing entities and
 * resolving reference ids for people. The other endpoints return evidence, Solr details and
 * mentions, add or remove tags in both the stored features and Solr, or list every tag.
 */
package com.ibm.sifs.services.resource;

import com.ibm.sifs.services.common.util.SIDB2Connection;
import com.ibm.sifs.services.common.util.SIException;
import com.ibm.sifs.services.common.util.SIJNDIManager;
import com.ibm.sifs.services.common.util.ServiceResponse;
import com.ibm.sifs.services.dao.AlertDBService;
import com.ibm.sifs.services.dao.CommDBService;
import com.ibm.sifs.services.dao.CommunicationEditDBService;
import com.ibm.sifs.services.pojo.CommEntities;
import com.ibm.sifs.services.pojo.CommEntityRel;
import com.ibm.sifs.services.pojo.CommFeatures;
import com.ibm.sifs.services.pojo.CommMapping;
import com.ibm.sifs.services.pojo.Communication;
import com.ibm.sifs.services.pojo.CommunicationEdit;
import com.ibm.sifs.services.pojo.Evidence;
import com.ibm.sifs.services.util.DashboardConstants;
import com.ibm.sifs.services.util.SIFSServicesUtil;
import com.ibm.sifs.services.util.SIFSSolrUtil;
import com.ibm.sifs.solr.SolrService;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static final fields, so requests share no mutable state; each endpoint gets its own
 * connection from SIDB2Connection.
 */
@Path("/commservice/v1")
public class CommServices {

	/**
	 * Used both as the logger name and as the source class in every LOG.entering call.
	 */
	private static final String CLASS_NAME = CommServices.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Reads commid, commtype, sourcereferenceid and commstarttime; getString throws JSONException
	 * when any of these is missing, which makes createComm return 500. The type id comes from a
	 * database lookup, and createComm treats -1 as an unknown type.
	 */
	public static CommMapping createCommMappingFromJSON(Connection connection, String jsonContent) throws Exception {
		LOG.entering(CLASS_NAME, "createCommMappingFromJSON");
		JSONObject commJSONObject = new JSONObject(jsonContent);
		
		String commID = commJSONObject.getString("commid");
		String commType = commJSONObject.getString("commtype");
		String referenceId = commJSONObject.getString("sourcereferenceid");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The start time must match "yyyy-MM-dd HH:mm:ss" or parse throws ParseException; the
		// formatter is created per call, so concurrent requests never share one instance.
		Timestamp comm_date_timestamp = new Timestamp(dateFormat.parse(commJSONObject.getString("commstarttime")).getTime());
		
		CommMapping commMapping = new CommMapping();
		commMapping.setCommunicationId(commID);
		commMapping.setCommTypeId(CommDBService.getCommTypeIdFor(connection, commType));
		commMapping.setCommDateTime(comm_date_timestamp);
		commMapping.setReferenceId(referenceId);
		
		return commMapping;
		
	}
	
	/*
	 *  Convert the json string into object and return entity list of it.
	 */
	private static ArrayList<CommEntities> createEntityListFromJSON(String jsonContent) throws Exception {
		LOG.entering(CLASS_NAME, "createEntityListFromJSON");
		//convert the json string into object.
		JSONObject commJSONObject = new JSONObject(jsonContent);
		
		// optJSONArray gives null when "features" is absent or not an array, and a null list makes
		// the caller treat the communication as having no entities.
		JSONArray features = commJSONObject.optJSONArray("features");
		if(features == null)
			return null;
		JSONArray entities = null;
	    // Only the first feature named entityFeature, compared case-insensitively, is read; its
	    // "value" is itself a JSON string that should hold an "entities" array.
	    for(int i=0;i< features.length();i++)
	    {
	    	JSONObject jsonobject = (JSONObject)features.get(i);
	    	    		
	    	String featureName = jsonobject.getString("name");
	    	if(!featureName.equalsIgnoreCase("entityFeature"))
	    		continue;
	    	
	    	String value = jsonobject.getString("value");
	    	if(value != null && value.length() > 0)
	    	{
		    	JSONObject valueObj = new JSONObject(value);
				if(valueObj != null)
					entities = valueObj.optJSONArray("entities");
	    	}
	    	// Stops after the first entityFeature even when its value is empty, so any later
	    	// entityFeature entries are ignored.
	    	break;
	    }
		
		if(entities == null)
			return null;
		
		ArrayList<CommEntities> involvedEntities = new ArrayList<CommEntities>();
			// Example: value {"entities":[{"name":"Alpha","type":"org"}]} yields one CommEntities
			// with name Alpha and type org. JSONObject.get throws when a key is absent, so an
			// entity without name or type makes the whole call throw.
			for(int i=0; i<entities.length(); i++)
			{
				JSONObject jsonobject = (JSONObject)entities.get(i);
				
				
				CommEntities entity = new CommEntities();
				if(jsonobject.get("name")!= null)
					entity.setEntityName(jsonobject.getString("name"));
				
				if(jsonobject.get("type") != null)
					entity.setEntityType(jsonobject.getString("type"));
								
				involvedEntities.add(entity);
			}
		
		return involvedEntities;
	}
	
	/*
	 *  Loop through each entity and create comm_entities and comm_entity_rel entries.
	 */
	private static boolean forEachEntityInJsonArrayDo(Connection connection, String jsonContent, CommMapping commMapping) throws Exception {
		// Returns false only for an unknown "mentions" relation type or an unknown entity type,
		// which makes createComm roll back; no entities and an unknown initiator both return true.
		LOG.entering(CLASS_NAME, "forEachEntityInJsonArrayDo");
		ArrayList<CommEntities> commEntities = createEntityListFromJSON(jsonContent);
		if(commEntities == null)
			return true;
		
		JSONObject commJSONObject = new JSONObject(jsonContent);
		
		String partyName = commJSONObject.getString("comminitiatorname");
		
		// One CommEntityRel is reused for every entity: communication id, relation type and source
		// stay fixed, and only the target id is overwritten on each pass.
		CommEntityRel commEntityRel = new CommEntityRel();
		commEntityRel.setCommunicationId(commMapping.getCommunicationId());
		commEntityRel.setEntityRelTypeId(CommDBService.getEntityRelIdForEntityRelTypeName(connection, "mentions"));
		
		// A lookup result of -1 means the relation type "mentions" is not defined.
		if(commEntityRel.getEntityRelTypeId() == -1)
			return false;
		
		commEntityRel.setInitiatorPartyName(partyName);
		// The initiator is always looked up as a "people" entity by its name.
		commEntityRel.setInitiatorPartyType("people");
		commEntityRel.setInitiatorPartyTypeId(CommDBService.getEntityTypeIdFor(connection, commEntityRel.getInitiatorPartyType()));
		commEntityRel.setSourceEntityId(CommDBService.getEntityIdFor(connection, commEntityRel.getInitiatorPartyName(), commEntityRel.getInitiatorPartyTypeId()));
		
		// An initiator with no entity row leaves the new mapping in place but writes no
		// relationships.
		if(commEntityRel.getSourceEntityId() == -1) {
		    LOG.log(Level.FINE, "Initiator party " + commEntityRel.getInitiatorPartyName() + " not found as entity . Further processing will be skipped!!" );
			return true;
		}
		
		for(CommEntities commEntity:commEntities)
		{
			// Get entity type id for given entity
			commEntity.setEntityTypeId(CommDBService.getEntityTypeIdFor(connection, commEntity.getEntityType()));
			
			// Returning false here also discards rows already inserted for earlier entities,
			// because createComm rolls back the whole transaction.
			if(commEntity.getEntityTypeId() == -1) {
				LOG.log(Level.SEVERE, "Invalid entity type " + commEntity.getEntityType() );
				return false;
			}
			// Get entity id for given entity name and type
			commEntity.setEntityId(CommDBService.getEntityIdFor(connection, commEntity.getEntityName(), commEntity.getEntityTypeId()));
			// When not able to find the entity , create one.
			if(commEntity.getEntityId() == -1){
				
				//Search for the entity reference id when entity is a "people"
				if("people".equalsIgnoreCase(commEntity.getEntityType().toLowerCase()))
					commEntity.setEntityReferenceId(searchForEntityReferenceId(connection, commEntity, commEntityRel, commJSONObject));
				else
					commEntity.setEntityReferenceId(null);
				// Entities of type people get a reference id from searchForEntityReferenceId;
				// other types are stored with a null reference id.
				CommDBService.insertCommEntities(connection, commEntity);
			}
			// createCommEntityRelFrom writes no row while this entity's id is still -1.
			createCommEntityRelFrom(connection, commMapping, commEntity, commEntityRel);
		}
		
		
		return true;
	}
	
	/*
	 *  Search the initiator, the involved participants and party master for the entity reference id
	 */
	private static Long searchForEntityReferenceId(Connection connection, CommEntities commEntity, CommEntityRel commEntityRel, JSONObject commJSONObject) throws Exception
	{
		//1.First check with Initiator party.
		LOG.entering(CLASS_NAME, "searchForEntityReferenceId - First check with InitiatorParty");
		// Stays null when no source matches, and the entity is then stored without a reference id.
		Long referenceId = null;
		// getJSONArray throws when commparticipantsname or commparticipantsid is missing, even if
		// the initiator already matches, so both keys are required whenever a new people entity is
		// created.
		JSONArray participants = commJSONObject.getJSONArray("commparticipantsname");
		JSONArray participantsid = commJSONObject.getJSONArray("commparticipantsid");
		// Matches case-insensitively, first exactly and then as a substring: initiator "Trading
		// Desk" and entity "desk" match in the second branch. Long.valueOf throws
		// NumberFormatException for a non-numeric comminitiatorid.
		if(commEntityRel.getInitiatorPartyName().toLowerCase().equals(commEntity.getEntityName().toLowerCase()))
		{
			referenceId = Long.valueOf(commJSONObject.getString("comminitiatorid"));
		}else if(commEntityRel.getInitiatorPartyName().toLowerCase().contains(commEntity.getEntityName().toLowerCase()))
		{
			referenceId = Long.valueOf(commJSONObject.getString("comminitiatorid"));
		}
		
		// 2. check among the involved participants
		if(referenceId == null)
		{
		    LOG.log(Level.FINE,"check for second scenario -- Checks in COMM ENTITES for involved participants");
			//check in involved participants
			if(!(participants.toString()).isEmpty())
			{
				String participant = null;
				int participant_index = 0;
				// The id is taken from commparticipantsid at the same index as the name, so the
				// two arrays must be parallel. Example: names ["Ops Team","Risk"] and ids
				// ["7","9"] with entity "risk" give 9. Each id must be a JSON string, or the cast
				// throws ClassCastException.
				for(int x = 0; x< participants.length() ; x++)
				{
					participant = (String) participants.get(x);
					if(participant.toLowerCase().equals(commEntity.getEntityName().toLowerCase()))
					{
						referenceId = Long.valueOf((String)participantsid.get(participant_index));
						break;
					}
					participant_index++;
				}
				if(referenceId == null)
				{
					// Second pass over the participants, using a substring match, runs only when
					// no exact match was found.
					participant_index = 0;
					for(int y = 0; y<participants.length(); y++)
					{
						participant = (String)participants.get(y);
						if(participant.toLowerCase().contains(commEntity.getEntityName().toLowerCase()))
						{
							referenceId = Long.valueOf((String)participantsid.get(participant_index));
							break;
						}
						participant_index++;
					}
					
				}
			}
		}

		// 3. check in party_master table
		if(referenceId == null)
		{
		    // Falls back to the party master lookups: first an equal name, then a containing name;
		    // either may return null.
		    LOG.log(Level.FINE,"check for third scenario -- Checks in PARTY_MASTER Table");
			String entityFullName = commEntity.getEntityName();
			referenceId = CommDBService.getEntityIdForEntityEqual(connection, entityFullName);
			if(referenceId == null)
			{
				referenceId = CommDBService.getEntityIdForEntityContains(connection, entityFullName);
			}
		}
		return referenceId;
	}
	/*
	 * Insert the source ,target entity and relation type into comm_entity_rel table.
	 */
	private static boolean createCommEntityRelFrom(Connection connection, CommMapping commMapping, CommEntities commEntities, CommEntityRel commEntityRel) throws Exception {
		
		// Sets the target on the shared relation object; the caller ignores the returned flag.
		LOG.entering(CLASS_NAME, "createCommEntityRelFrom");
		// When target entity (the mentioned entity) is not found . Skip and proceed with other relationships
		if(commEntities.getEntityId() == -1)
			return false;
		
		commEntityRel.setTargetEntityId(commEntities.getEntityId());
		CommDBService.insertCommEntityRel(connection, commEntityRel);
		
		return true;
	}
	
	/*
	 * Service for creating a communication.
	 * Checks for an existing communication entry by communication id.
	 */
	@POST
	@Path("/createComm")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response createComm(String jsonContent) throws Exception {	
		LOG.entering(CLASS_NAME, "createComm", "Create Comm");
		Connection connection = null;
		// The success path returns this response with the status it already holds.
		ServiceResponse response = new ServiceResponse();
		boolean Success = false;
		LOG.log(Level.FINE,"Creating CommMapping for : " + jsonContent);
		
		try {
			System.nanoTime();
			connection = SIDB2Connection.getConnection();
			// Autocommit is off so the mapping, entity, relation, annotation and feature writes
			// commit together or roll back together.
			connection.setAutoCommit(false);
			// Create Communication Mapping for given json input
			CommMapping commMapping = createCommMappingFromJSON(connection, jsonContent);
			
			// An unknown type returns 500 before any write; the finally block still closes the
			// connection.
			if(commMapping.getCommTypeId() == -1){
                LOG.log(Level.WARNING, "Error while creating communication mapping - CommTypeId is null");
				response.setMessage("CommTypeId is null");
				response.setStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
				return Response
						.status(Response.Status.INTERNAL_SERVER_ERROR)
						.type(MediaType.APPLICATION_JSON)
						.entity(response.getJSON().toString())
						.build();
			}
			
			// Json parsing to get the array of annotations and tags
			JSONObject commJSONObject = new JSONObject(jsonContent);
			// "features" is optional, and without it no annotations, tags or feature rows are
			// written.
			JSONArray featureArray = null;
			if(commJSONObject.has("features"))
			{
				featureArray = commJSONObject.getJSONArray("features");
			}
			
			JSONObject annotationObj = new JSONObject();
			JSONArray annotationArray = new JSONArray();
			annotationObj.put("annotations", annotationArray);
			
			if(featureArray != null)
			{  
				// Each feature's "value" must be a JSON string: the cast fails on other types and
				// get throws when the key is missing. Example: two features holding two
				// annotations each give one array of four, stored as {"annotations":[...]}.
				for(int j = 0; j < featureArray.length(); j++)
				{
					JSONObject featureObj = (JSONObject)featureArray.get(j);
					String featureValue = (String) featureObj.get("value");
					JSONObject valueObj = new JSONObject(featureValue);
					Set<String> keys = valueObj.keySet();
					for(String key: keys )
					{
						if(key.equalsIgnoreCase("annotations"))
						{
							JSONArray inArr = valueObj.getJSONArray("annotations");
							
							for(int i = 0; i < inArr.length() ; i++)
							{
								annotationArray.put(inArr.getJSONObject(i));
							}
						}
					}
				}
			}
						
			//Insert CommMapping record
			boolean commExists = CommDBService.getExistingCommunication(connection, commMapping.getCommunicationId());
			// For an existing id, the mapping and entity rows are left unchanged; only annotations
			// and features are inserted or updated below.
			if(!commExists)
			{
				CommDBService.insertCommMapping(connection, commMapping);
				// Insert the entity rel details for given communication
				Success = forEachEntityInJsonArrayDo(connection, jsonContent, commMapping);
				
				// Rolls back the mapping inserted just before, because the entity data could not
				// be resolved.
				if(!Success){
				    LOG.log(Level.SEVERE, "Error while creating communication mapping - json entities Array issue");
					connection.rollback();
					response.setMessage("Check JSON input");
					response.setStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
					return Response
							.status(Response.Status.INTERNAL_SERVER_ERROR)
							.type(MediaType.APPLICATION_JSON)
							.entity(response.getJSON().toString())
							.build();
				}
			}
			else
			{
                LOG.log(Level.FINE, "Communication Id " + commMapping.getCommunicationId() + " already exists!!");
			}
			//insert annotations in communication edits table
			if(annotationArray.length() > 0)
			{
				if(commExists)
				{
					CommunicationEdit communicationEdit = CommunicationEditDBService.getAllEditsOfACommunication(connection, commMapping.getCommunicationId());
					if(communicationEdit == null)
					{
					    LOG.log(Level.FINE, "Communication Edit does not exists!! Creating annotations...");
						CommunicationEditDBService.insertAnnotations(connection, commMapping.getCommunicationId(), "0", DashboardConstants.COMMUNICATION_REVIEW_STATUS_UNLOCKED, annotationObj.toString());
					}
					else
					{
					    LOG.log(Level.FINE, "Communication Edit already exists!! Updating annotations...");
						CommunicationEditDBService.updateAnnotations(connection, commMapping.getCommunicationId(), "0", DashboardConstants.COMMUNICATION_REVIEW_STATUS_UNLOCKED, annotationObj.toString());
					}
				}
				else
				{
					LOG.log(Level.FINE, "Communication does not exists!! Creating Annotations...");
					CommunicationEditDBService.insertAnnotations(connection, commMapping.getCommunicationId(), "0", DashboardConstants.COMMUNICATION_REVIEW_STATUS_UNLOCKED, annotationObj.toString());
				}
			}
			
			// Insert the comm_features into communication_features table
			JSONObject commFeatureObj = new JSONObject();
			commFeatureObj.put("features", featureArray);
		
			// Merges the "tags" array of every feature into tagsArray; the stored object keeps
			// both the full features array and the merged tags.
			JSONArray tagsArray = new JSONArray();
			if(featureArray != null)
			{
				for(int j = 0; j < featureArray.length(); j++)
				{
					JSONObject feature = featureArray.getJSONObject(j);
					String value = feature.getString("value");
					if(value != null)
					{
						JSONObject valueJSON = new JSONObject(value);
						if(valueJSON.has("tags")) {
							SIFSServicesUtil.concatArray(valueJSON.getJSONArray("tags"), tagsArray);
						}
					}
				}
			}
			commFeatureObj.put("tags", tagsArray);
	
			// Feature rows are written only for a non-empty features array, using the same
			// insert-or-update choice as annotations.
			if(featureArray != null && featureArray.length() > 0)
			{
				if(commExists)
				{
					CommFeatures commFeatures = CommDBService.getAllCommFeatures(connection, commMapping.getCommunicationId());
					if(commFeatures == null)
					{
					    LOG.log(Level.FINE, "Comm Features does not exist!! Creating CommFeatures");
						CommDBService.insertCommFeatures(connection, commMapping.getCommunicationId(), commFeatureObj.toString());
					}
					else
					{
					    LOG.log(Level.FINE, "Comm Features already exist!! Updating CommFeatures");
						CommDBService.updateCommFeatures(connection, commMapping.getCommunicationId(), commFeatureObj.toString());
					}
				}
				else
				{
					LOG.log(Level.FINE, "Communication does not exists!! Creating CommFeatures");
					CommDBService.insertCommFeatures(connection, commMapping.getCommunicationId(), commFeatureObj.toString());
				}
			}
			
			//Service call for storing into Solr	
			System.nanoTime();			
			// Solr is written before the commit, so a Solr failure rolls back the database writes;
			// a failure in commit after this point leaves the Solr document without matching rows.
			SolrService solrService = new SolrService(SIJNDIManager.getValue("SOLR_PROXY_URL"));
			solrService.persistCommInSolr(jsonContent.toString());
			System.nanoTime();
			
			// Commits only after every write and the Solr call have succeeded.
			connection.commit();
			return Response
					.status(response.getStatus())
					.type(MediaType.APPLICATION_JSON)
					.entity(response.getJSON().toString())
					.build();
		} catch (Exception e) {
			// Guards against a failure in getConnection, where no connection exists to roll back.
			if(connection != null) {
				connection.rollback();
			}
            LOG.log(Level.SEVERE, "Error while creating communication", e);
			response.setMessage(e.getMessage());
			response.setStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
			return Response
					.status(Response.Status.INTERNAL_SERVER_ERROR)
					.type(MediaType.APPLICATION_JSON)
					.entity(response.getJSON().toString())
					.build();
		}finally {
			// Runs after every return, including the early 500 responses.
			if(connection != null)
				connection.close();
		
		}
	}
	
	/*
	 * Service for getting all communication details for a given communication
	 */
	@GET
	@Path("/communication/{communicationid}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getCommunicationDetails(@PathParam("communicationid") String communicationId) {
		LOG.entering(CLASS_NAME, "getCommunicationDetails", "Get Communication details for "+communicationId);
		try {
			String response = null;
			List<Evidence> evidences;
			// Try-with-resources closes the connection as soon as the evidences are loaded; the
			// Solr and mention lookups below do not use it.
			try (Connection connection = SIDB2Connection.getConnection()) {
				evidences = CommDBService.getCommunicationEvidences(
						connection, communicationId);
			}
			JSONArray evidenceJSONArray = new JSONArray();
			for (Evidence evidence : evidences) {
				evidenceJSONArray.put(evidence.getJSON());
			}
			JSONObject responseObject = new JSONObject();
			responseObject.put("evidences", evidenceJSONArray);
			Communication communication = null;
			String mentioned=null;
			// communicationDetails is left out when Solr returns nothing. If mentioned is null,
			// org.json's put removes the key instead of storing null.
			if (communicationId != null) {
				communication = SIFSSolrUtil
						.getCommunicationDetails(communicationId);
				if (communication != null) {
				
					responseObject.put("communicationDetails",
							communication.getJSON());
				}
				mentioned=AlertDBService.getEvidenceMentiond(communicationId);
				responseObject.put("mentioned",mentioned);
			}
			response = responseObject.toString();

            LOG.log(Level.FINE, "Response for getCommunicationDetails: "+response );
			return Response
					.status(Status.OK)
					.type(MediaType.APPLICATION_JSON)
					.entity(response)
					.build();
		} catch (SQLException | SIException | ParseException | IOException e) {
            LOG.log(Level.SEVERE, "Error getting communication details", e);
			return Response
					.status(Status.INTERNAL_SERVER_ERROR)
					.type(MediaType.APPLICATION_JSON)
					.entity(e.toString())
					.build();
		}
	}
	
	/*
	 * Service to create tag for a given communication
	 */ 
	@POST
	@Path("/communication/{communicationid}/createTag")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response createTag (@PathParam("communicationid") String communicationId, String jsonContent) throws Exception
	{
		LOG.entering(CLASS_NAME, "createTag", "Create tag");
		ServiceResponse response=new ServiceResponse(); 
		
		try
		{
			// A null body returns the default response without touching the database or Solr.
			if(jsonContent!=null)
			{
				JSONObject jsonObject=new JSONObject(jsonContent);
				// A request without a "tags" array throws here and returns 500.
				JSONArray tagArray=jsonObject.getJSONArray("tags");
				
				try ( Connection connection = SIDB2Connection.getConnection()) 
				{
					CommFeatures commFeatures= CommDBService.getAllCommFeatures(connection,communicationId);
					// Merges the requested tags into the stored ones and removes duplicates.
					// Example: stored a, b and requested b, c leave a, b and c once each. The
					// database is updated first, then Solr.
					if(commFeatures!=null)
					{
						JSONObject featureObj=commFeatures.getFeatures();
						// Stored features without a "tags" key make getJSONArray throw, so the
						// request fails with 500.
						JSONArray existingTagArray=featureObj.getJSONArray("tags");
						SIFSServicesUtil.concatArray(tagArray, existingTagArray);
					    existingTagArray = SIFSServicesUtil.getDistinctArray(existingTagArray);
						featureObj.put("tags",existingTagArray);
						
						//Update in DB 
						CommDBService.updateCommFeatures(connection, communicationId, featureObj.toString());
						
						//Update in solr
						LOG.log(Level.FINE, "Starting Solr Update for Communication Tags");
						// The request object is reused as the Solr payload, so any extra request
						// fields are sent along with commid and the merged tags.
						jsonObject.put("commid",communicationId);
						jsonObject.put("tags",existingTagArray);
						String solrUpdationJSON = jsonObject.toString();
						SIFSSolrUtil.updateCommTagsInSolr(solrUpdationJSON);
					}
					else
					{
						// With no feature row, a new row is inserted with an empty features array
						// and the requested tags; Solr is not updated on this branch.
						JSONObject featureObj=new JSONObject();
						featureObj.put("features", new JSONArray());
						featureObj.put("tags", tagArray);
						//Insert in DB 
						CommDBService.insertCommFeatures(connection, communicationId, featureObj.toString());
					}
				}
			}
			return Response
					.status(response.getStatus())
					.type(MediaType.APPLICATION_JSON)
					.entity(response.getJSON().toString())
					.build();
		}
		catch(Exception ex)
		{
            LOG.log(Level.SEVERE, "Error while tagging communication", ex);
			response.setMessage(ex.getMessage());
			response.setStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
			return Response
					.status(Response.Status.INTERNAL_SERVER_ERROR)
					.type(MediaType.APPLICATION_JSON)
					.entity(response.getJSON().toString())
					.build();
		}
	}
	
	/*
	 * Service to remove tag for a given communication
	 */
	@POST
	@Path("/communication/{communicationid}/removeTag")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response removeTag (@PathParam("communicationid") String communicationId, String jsonContent) throws Exception
	{
		LOG.entering(CLASS_NAME, "removeTag", "Remove tag");
		ServiceResponse response=new ServiceResponse(); 
		
		try
		{
			if(jsonContent!=null)
			{
				JSONObject jsonObject=new JSONObject(jsonContent);
				// optJSONArray gives null when "tags" is missing; the loop below then throws
				// NullPointerException, which is caught and returned as 500.
				JSONArray tagArray=jsonObject.optJSONArray("tags");
				
				try(Connection connection = SIDB2Connection.getConnection())
				{
					CommFeatures commFeatures= CommDBService.getAllCommFeatures(connection,communicationId);
					// Without a feature row, nothing changes and the default response is returned.
					if(commFeatures!=null)
					{
						JSONObject featureObj=commFeatures.getFeatures();
						JSONArray existingTagArray=featureObj.optJSONArray("tags");
						// A HashSet drops duplicates and does not keep order. Example: stored x,
						// y, x with y removed becomes just x.
						Set<String> tagSet = new HashSet<String>();

						if(existingTagArray != null)
						{
							for(int i = 0; i < existingTagArray.length(); i++)
							{
								tagSet.add(existingTagArray.getString(i));
							}
						}
						// Tags that are not stored are ignored, so removing an absent tag leaves
						// the set unchanged.
						for(int i = 0; i < tagArray.length(); i++)
						{
							if(tagSet.contains(tagArray.getString(i)))
							{
								tagSet.remove(tagArray.getString(i));
							}
						}
						JSONArray updatedArray = new JSONArray(tagSet);
						featureObj.put("tags", updatedArray);
						
						//Update in DB 
						CommDBService.updateCommFeatures(connection, communicationId, featureObj.toString());
						
						//Update in solr
						LOG.log(Level.FINE, "Starting Solr Update for Communication Tags");
						jsonObject.put("commid",communicationId);
						jsonObject.put("tags",updatedArray);
						String solrUpdationJSON = jsonObject.toString();
						SIFSSolrUtil.updateCommTagsInSolr(solrUpdationJSON);
					}
				}
				
			}
			return Response
					.status(response.getStatus())
					.type(MediaType.APPLICATION_JSON)
					.entity(response.getJSON().toString())
					.build();
		}
		catch(Exception ex)
		{
            LOG.log(Level.SEVERE, "Error while removing tag for a communication", ex);
			response.setMessage(ex.getMessage());
			response.setStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
			return Response
					.status(Response.Status.INTERNAL_SERVER_ERROR)
					.type(MediaType.APPLICATION_JSON)
					.entity(response.getJSON().toString())
					.build();
		}
	}
	
	/* 
	 * Service to get all tags
	 */
	@GET
	@Path("/alltags")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAllTags()
	{
		LOG.entering(CLASS_NAME, "getAllTags", "Get all tags");
		try
		{
			String response = null;
			// A null or empty result still returns 200 with an empty "tags" array.
			List<String> tagList = CommDBService.getAllTags();
			JSONObject responseObject = new JSONObject();
			JSONArray tagArray = new JSONArray();
			if(tagList != null && !tagList.isEmpty())
			{
				for(String tag : tagList)
				{
					tagArray.put(tag);
				}
			}
			else
			{
                LOG.log(Level.FINE, "No tags found");
			}
			responseObject.put("tags", tagArray);
			response = responseObject.toString();
            LOG.log(Level.FINE, "Response for getAllTags: "+response);
			return Response.status(Status.OK).type(MediaType.APPLICATION_JSON).entity(response).build();
		}
		catch(Exception e)
		{
            // Any exception returns 500 with the exception text as the body rather than a
            // ServiceResponse.
            LOG.log(Level.SEVERE, "Error in getAllTags", e);
			return Response
					.status(Status.INTERNAL_SERVER_ERROR)
					.type(MediaType.APPLICATION_JSON)
					.entity(e.toString())
					.build();
		}
	}
}
