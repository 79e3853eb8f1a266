/*
 * Manages a per-communication review lock, its review status and its list of entity annotations
 * over REST, with every endpoint keyed by the communication id in the path. Each endpoint opens
 * its own database connection and reads the stored review record through
 * CommunicationEditDBService. Status and annotation changes are refused while that record is
 * unlocked (or absent) or locked under a different reviewer id. Annotation changes rewrite the
 * whole stored annotations JSON. When the first annotation of an entity type is added, or the last
 * one removed, the matching lexicon change is pushed to Solr via SIFSSolrUtil. Outcomes are a
 * ServiceResponse JSON plus one boolean flag, and caught SQL, SIException or IO failures become a
 * 500 whose body is the exception text.
 */
package com.ibm.sifs.services.resource;

import com.ibm.sifs.services.common.util.SIDB2Connection;
import com.ibm.sifs.services.common.util.SIException;
import com.ibm.sifs.services.common.util.ServiceResponse;
import com.ibm.sifs.services.dao.CommunicationEditDBService;
import com.ibm.sifs.services.pojo.CommunicationEdit;
import com.ibm.sifs.services.util.DashboardConstants;
import com.ibm.sifs.services.util.SIFSSolrUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  CommunicationEditServices
 *  REST api for the updating the communication lock, review status, annotations etc.
 */

@Path("/communicationservice/v1/communication/{communicationid}")
public class CommunicationEditServices {


	/**
	 * Used both as the logger name and as the class argument of every LOG.entering call below.
	 */
	private static final String CLASS_NAME = CommunicationEditServices.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);



	/**
	 * Takes {"reviewerid": ...} and tries to lock the communication for that reviewer. With no
	 * stored record, a new row is inserted already in the locked state. An unlocked record is
	 * switched to locked under the requester. A record locked by a different reviewer is refused
	 * with review_lock_created false. Any other stored state, meaning the same reviewer's lock or
	 * a status that is neither the locked nor the unlocked constant, is answered as success
	 * without writing anything.
	 */
	@POST
	@Path("/createreviewlock")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response createReviewLock(
			@PathParam("communicationid") String communicationId,
			String requestJson) {

		LOG.entering(CLASS_NAME, "createReviewLock");

		// The HTTP status of every non-exception reply in this method comes from this object's
		// getStatus(); branches only vary the message and the flag added to its JSON.
		ServiceResponse response = new ServiceResponse();

		// Try-with-resources closes the connection on each of the early returns below as well as
		// on the exception path.
		try (Connection connection = SIDB2Connection.getConnection()) {
			JSONObject jsonObject = new JSONObject(requestJson);

			// org.json throws JSONException if reviewerid is absent or the body is not JSON, and
			// that exception is not among those caught below, so it leaves the method.
			String reviewerIdRequiresLock = jsonObject.getString("reviewerid");

			//fetch record from DB
			JSONObject commReviewDetailsObjectFromDB = CommunicationEditDBService.getReviewDetailsForACommunication(connection, communicationId);


			//if no data them insert new record
			if(commReviewDetailsObjectFromDB == null)
			{
				//update new review status as locked
				long updateCommReviewStatus = DashboardConstants.COMMUNICATION_REVIEW_STATUS_LOCKED;

				//add new record to DB
				CommunicationEditDBService.insertCommEditFeatures(connection, communicationId, reviewerIdRequiresLock, updateCommReviewStatus);
			}
			else
			{
				//get reviewer id from DB
				String reviewerIdFromDB = commReviewDetailsObjectFromDB.getString("reviewerid");

				//get review status from DB
				Long revieweStatusFromDB = commReviewDetailsObjectFromDB.getLong("reviewstatus");


				//check if the reviewer status is unloked in the DB and
				//if there is no lock available then create a lock
				if(revieweStatusFromDB == DashboardConstants.COMMUNICATION_REVIEW_STATUS_UNLOCKED)
				{
					//update required review status to be updated as locked
					Long requiredReviewStatusToBeUpdated = DashboardConstants.COMMUNICATION_REVIEW_STATUS_LOCKED;


					//update data in DB
					CommunicationEditDBService.updateReviewStatusReviewerId(connection, communicationId, reviewerIdRequiresLock, requiredReviewStatusToBeUpdated);

					// Reached only when the stored status equals the unlocked constant, after the
					// row now names the requester as reviewer.
					response.setMessage("lock acquired");
					JSONObject responseJSON = response.getJSON();
					responseJSON.put("review_lock_created", true);


					return Response.status(response.getStatus()).type(MediaType.APPLICATION_JSON).entity(responseJSON.toString()).build();
				}

				//check if the lock is acquired by some other user
				if(revieweStatusFromDB == DashboardConstants.COMMUNICATION_REVIEW_STATUS_LOCKED
						&& !reviewerIdFromDB.equals(reviewerIdRequiresLock))
				{
					response.setMessage("communication is already locked by other user");
					JSONObject responseJSON = response.getJSON();
					responseJSON.put("review_lock_created", false);


					return Response.status(response.getStatus()).type(MediaType.APPLICATION_JSON).entity(responseJSON.toString()).build();
				}


				//if lock is aquired by the same user then return success message
				response.setMessage("lock is already acquired by the same user");
				// Covers both the requester already holding the lock and any stored status other
				// than the two constants.
				JSONObject responseJSON = response.getJSON();
				responseJSON.put("review_lock_created", true);


				return Response.status(response.getStatus()).type(MediaType.APPLICATION_JSON).entity(responseJSON.toString()).build();

			}


			//for communications where entry in db doesn't exist
			JSONObject responseJSON = response.getJSON();
			// Only the insert branch reaches this point, because every path of the else block
			// returns; no message is set on this path.
			responseJSON.put("review_lock_created", true);
			return Response.status(response.getStatus()).type(MediaType.APPLICATION_JSON).entity(responseJSON.toString()).build();

		} catch (SQLException | SIException e) {
			// The reply body is the exception's toString(), not a ServiceResponse JSON.
			LOG.log(Level.SEVERE, "Error in creating review lock", e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).entity(e.toString()).build();
		}


	}



	/**
	 * Writes the request's reviewstatus value for the given reviewer. A missing record counts as
	 * unlocked and is refused like one, and a lock held by another reviewer is refused. Otherwise
	 * any long from the request is written: if reviewer R1 holds the lock and sends the unlocked
	 * constant, the row becomes unlocked and createReviewLock will then let a different reviewer
	 * take it.
	 */
	@POST
	@Path("/updatereviewstatus")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateReviewStatus(
			@PathParam("communicationid") String communicationId,
			String requestJson) {

		LOG.entering(CLASS_NAME, "updateReviewStatus");

		ServiceResponse response = new ServiceResponse();

		try (Connection connection = SIDB2Connection.getConnection()) {
			JSONObject jsonObject = new JSONObject(requestJson);

			String reviewerIdRequiresLock = jsonObject.getString("reviewerid");
			long revieweStatusToBeUpdated = jsonObject.getLong("reviewstatus");

			//fetch record from DB
			JSONObject commReviewDetailsObjectFromDB = CommunicationEditDBService.getReviewDetailsForACommunication(connection, communicationId);

			// A missing record yields a null reviewer id and the unlocked status. The unlocked
			// check below then returns first, so the null is never reached by the equals call in
			// the second check.
			String reviewerIdFromDB = commReviewDetailsObjectFromDB == null ? null : commReviewDetailsObjectFromDB.getString("reviewerid");
			Long revieweStatusFromDB = commReviewDetailsObjectFromDB == null ? DashboardConstants.COMMUNICATION_REVIEW_STATUS_UNLOCKED : commReviewDetailsObjectFromDB.getLong("reviewstatus");


			//check if the communication is already unlocked
			if(revieweStatusFromDB == DashboardConstants.COMMUNICATION_REVIEW_STATUS_UNLOCKED)
			{
				response.setMessage("communication is not locked, review status cannot be updated");
				JSONObject responseJSON = response.getJSON();
				responseJSON.put("review_lock_updated", false);


				return Response.status(response.getStatus()).type(MediaType.APPLICATION_JSON).entity(responseJSON.toString()).build();
			}

			//check if persons requiring the changes is same as the DB
			if(revieweStatusFromDB == DashboardConstants.COMMUNICATION_REVIEW_STATUS_LOCKED
					&& !reviewerIdFromDB.equals(reviewerIdRequiresLock))
			{
				response.setMessage("communication is already locked by other user, hence review status cannot be updated");
				JSONObject responseJSON = response.getJSON();
				responseJSON.put("review_lock_updated", false);


				return Response.status(response.getStatus()).type(MediaType.APPLICATION_JSON).entity(responseJSON.toString()).build();
			}


			// Reached when the stored lock belongs to this reviewer, or when the stored status is
			// neither constant, in which case any reviewer id passes.
			CommunicationEditDBService.updateReviewStatus(connection, communicationId, reviewerIdRequiresLock, revieweStatusToBeUpdated);


			response.setMessage("review status updated");
			JSONObject responseJSON = response.getJSON();
			responseJSON.put("review_lock_updated", true);


			return Response.status(response.getStatus()).type(MediaType.APPLICATION_JSON).entity(responseJSON.toString()).build();



		} catch (SQLException | SIException e) {
			LOG.log(Level.SEVERE, "Error in update review status", e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).entity(e.toString()).build();
		}


	}



	/**
	 * Appends the request's entityjson to the communication's stored annotations under the same
	 * lock rules as updateReviewStatus. The new entry is appended even when an identical one is
	 * already stored. A Solr lexicon is added only when no stored entry already had the same
	 * entitytypeid: with stored types 3 and 5, a new type 5 makes no Solr call, while a new type 7
	 * makes one. The database write happens before the Solr call, so a Solr failure is reported
	 * after the annotation is already saved.
	 */
	@POST
	@Path("/createcommunicationannotations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response createCommunicationAnnotations(
			@PathParam("communicationid") String communicationId,
			String requestJson,
			@Context HttpServletRequest request) throws Exception {

		LOG.entering(CLASS_NAME, "createCommunicationAnnotations");

		ServiceResponse response = new ServiceResponse();

		try (Connection connection = SIDB2Connection.getConnection()) {
			JSONObject jsonObject = new JSONObject(requestJson);

			String reviewerIdUpdatingAnnotation = jsonObject.getString("reviewerid");
			// entityjson must be a nested JSON object; getJSONObject throws JSONException
			// otherwise.
			JSONObject entityJson = jsonObject.getJSONObject("entityjson");



			//fetch record from DB
			JSONObject commReviewDetailsObjectFromDB = CommunicationEditDBService.getReviewDetailsForACommunication(connection, communicationId);

			// Same null handling as in updateReviewStatus: a missing record is rejected as
			// unlocked before reviewerIdFromDB is dereferenced.
			String reviewerIdFromDB = commReviewDetailsObjectFromDB == null ? null : commReviewDetailsObjectFromDB.getString("reviewerid");
			Long revieweStatusFromDB = commReviewDetailsObjectFromDB == null ? DashboardConstants.COMMUNICATION_REVIEW_STATUS_UNLOCKED : commReviewDetailsObjectFromDB.getLong("reviewstatus");

			// Starts true so that both the first-ever annotation and a new entity type lead to
			// lexicon creation.
			boolean isLexiconCreatinInSolrRequired = true;


			//check if the communication is not locked
			if(revieweStatusFromDB == DashboardConstants.COMMUNICATION_REVIEW_STATUS_UNLOCKED)
			{
				response.setMessage("no lock acquired on communication, annotation can not be created");
				JSONObject responseJSON = response.getJSON();
				responseJSON.put("annotation_created", false);


				return Response.status(response.getStatus()).type(MediaType.APPLICATION_JSON).entity(responseJSON.toString()).build();
			}

			//check if lock is acquired by some different user then error
			if(revieweStatusFromDB == DashboardConstants.COMMUNICATION_REVIEW_STATUS_LOCKED
					&& !reviewerIdFromDB.equals(reviewerIdUpdatingAnnotation))
			{
				response.setMessage("communication is already locked by other user, cannot create annotation");
				JSONObject responseJSON = response.getJSON();
				responseJSON.put("annotation_created", false);


				return Response.status(response.getStatus()).type(MediaType.APPLICATION_JSON).entity(responseJSON.toString()).build();
			}



			//check for any annotation data present or not in the database
			JSONObject entityJsonObject = CommunicationEditDBService.getExistingAnnotationsOfACommunication(connection, communicationId);


			//check if annotation object available or not
			if(entityJsonObject != null)
			{
				// The stored JSON is expected to hold its entries under an "annotations" array,
				// matching the shape built in the else branch below.
				JSONArray annotationsArray = entityJsonObject.getJSONArray("annotations");


				// Type ids are compared as strings here, while getEntityType later reads the same
				// field with getLong.
				String entityTypeId = entityJson.getString("entitytypeid");


				//check if the new annotation's entity type is present in the present data
				for(int i = 0; i < annotationsArray.length(); i++)
				{
					JSONObject individualAnnotationObject = annotationsArray.getJSONObject(i);
					String individualAnnotationObjectEntityTypeID = individualAnnotationObject.getString("entitytypeid");


					if(individualAnnotationObjectEntityTypeID.equals(entityTypeId))
					{
						// No break is taken; later matches only set the same false value again.
						isLexiconCreatinInSolrRequired = false;
					}
				}


				// The append comes after the scan so the new entry is not compared with itself,
				// which would otherwise always clear the lexicon flag.
				annotationsArray.put(entityJson);
				entityJsonObject.put("annotations", annotationsArray);
			}
			else
			{
				// No stored annotations, so the stored value becomes {"annotations":[entityjson]}
				// and the lexicon flag stays true.
				entityJsonObject = new JSONObject();
				JSONArray annotationsArray = new JSONArray();
				annotationsArray.put(entityJson);
				entityJsonObject.put("annotations", annotationsArray);
			}


			// The full serialized object replaces the stored annotations together with the
			// updating reviewer id.
			CommunicationEditDBService.updateCommEditFeatures(connection, communicationId, reviewerIdUpdatingAnnotation, entityJsonObject.toString());

			//add the lexicon of the entity type in solr
			if(isLexiconCreatinInSolrRequired)
			{
				createLexiconInSolr(communicationId, entityJson, request);
			}


			response.setMessage("annotation created");
			JSONObject responseJSON = response.getJSON();
			responseJSON.put("annotation_created", true);


			return Response.status(response.getStatus()).type(MediaType.APPLICATION_JSON).entity(responseJSON.toString()).build();

		} catch (SQLException | SIException | IOException e) {
			LOG.log(Level.SEVERE, "Error in create communication annotations", e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).entity(e.toString()).build();
		}


	}



	/**
	 * Read-only and does no lock check. A missing record still returns 200, with a placeholder
	 * string in place of the communication object.
	 */
	@GET
	@Path("/getallcommunicationedits")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAllEditsOfACommunication(
			@PathParam("communicationid") String communicationId) {

		LOG.entering(CLASS_NAME, "getAllEditsOfACommunication");

		try (Connection connection = SIDB2Connection.getConnection()) {
			CommunicationEdit commEditObject = CommunicationEditDBService.getAllEditsOfACommunication(connection, communicationId);
			JSONObject responseObject = new JSONObject();
			if (commEditObject == null){
				LOG.log(Level.WARNING, "Couldn't find the communication details for given communication id");
				responseObject.put("communication",  "no communication details found");
			} else{
				responseObject.put("communication", commEditObject.getJSON());
			}

			LOG.log(Level.FINE, "Response for getAllEditsOfACommunication: " + responseObject);

			return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON).entity(responseObject.toString()).build();

		}  catch (SQLException |  SIException | IOException | ParseException e) {
			LOG.log(Level.SEVERE, "Error in get all edits of a communication", e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).entity(e.toString()).build();
		} 
	}


	/**
	 * Removes every stored annotation whose entitytypeid and entitytext both equal the request's,
	 * under the same lock rules. Example: stored (3,"a"),(3,"b"),(5,"a") with request (3,"a")
	 * leaves (3,"b"),(5,"a"), and the lexicon stays because type 3 remains. A request of (5,"a")
	 * leaves no type 5, so the lexicon is removed from Solr.
	 */
	@DELETE
	@Path("/removecommunicationannotations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response removeCommunicationAnnotations(
			@PathParam("communicationid") String communicationId,
			String requestJson,
			@Context HttpServletRequest request) throws Exception {

		LOG.entering(CLASS_NAME, "removeCommunicationAnnotations");

		ServiceResponse response = new ServiceResponse();

		try (Connection connection = SIDB2Connection.getConnection()) {
			JSONObject jsonObject = new JSONObject(requestJson);

			String reviewerIdUpdatingAnnotation = jsonObject.getString("reviewerid");
			JSONObject entityJson = jsonObject.getJSONObject("entityjson");

			// Both fields are read before the lock record is fetched, so a body missing either one
			// fails before any database read.
			String entityTypeId = entityJson.getString("entitytypeid");
			String entityTypeText = entityJson.getString("entitytext");



			//fetch record from DB
			JSONObject commReviewDetailsObjectFromDB = CommunicationEditDBService.getReviewDetailsForACommunication(connection, communicationId);

			String reviewerIdFromDB = commReviewDetailsObjectFromDB == null ? null : commReviewDetailsObjectFromDB.getString("reviewerid");
			Long revieweStatusFromDB = commReviewDetailsObjectFromDB == null ? DashboardConstants.COMMUNICATION_REVIEW_STATUS_UNLOCKED : commReviewDetailsObjectFromDB.getLong("reviewstatus");

			// Cleared by the second loop if any surviving annotation still has the requested type.
			boolean isLexiconRemovalFromSolrRequired = true;

			//check if the communication is not locked
			if(revieweStatusFromDB == DashboardConstants.COMMUNICATION_REVIEW_STATUS_UNLOCKED)
			{
				response.setMessage("no lock acquired on communication, annotation can not be removed");
				JSONObject responseJSON = response.getJSON();
				responseJSON.put("annotation_removed", false);


				return Response.status(response.getStatus()).type(MediaType.APPLICATION_JSON).entity(responseJSON.toString()).build();
			}

			//check if lock is acquired by some different user then error
			if(revieweStatusFromDB == DashboardConstants.COMMUNICATION_REVIEW_STATUS_LOCKED
					&& !reviewerIdFromDB.equals(reviewerIdUpdatingAnnotation))
			{
				response.setMessage("communication is already locked by other user, cannot remove annotation");
				JSONObject responseJSON = response.getJSON();
				responseJSON.put("annotation_removed", false);


				return Response.status(response.getStatus()).type(MediaType.APPLICATION_JSON).entity(responseJSON.toString()).build();
			}


			//check for any annotation data present or not in the database
			JSONObject entityJsonObject = CommunicationEditDBService.getExistingAnnotationsOfACommunication(connection, communicationId);


			//if no annotation data found then return an error
			if(entityJsonObject == null)
			{
				response.setMessage("no annotations found for the removal");
				JSONObject responseJSON = response.getJSON();
				responseJSON.put("annotation_removed", false);


				return Response.status(response.getStatus()).type(MediaType.APPLICATION_JSON).entity(responseJSON.toString()).build();
			}

			JSONArray annotationsArray = entityJsonObject.getJSONArray("annotations");


			// Stays true unless the first loop removes at least one entry.
			boolean noAnnotationFound = true;


			//remove the matching annotations from the present data
			for(int i = 0; i < annotationsArray.length(); i++)
			{
				JSONObject individualAnnotationObject = annotationsArray.getJSONObject(i);
				String individualAnnotationObjectEntityTypeID = individualAnnotationObject.getString("entitytypeid");
				String individualAnnotationObjectEntityText = individualAnnotationObject.getString("entitytext");


				if(individualAnnotationObjectEntityTypeID.equals(entityTypeId) 
						&& individualAnnotationObjectEntityText.equals(entityTypeText))
				{
					noAnnotationFound = false;

					// JSONArray.remove shifts later entries left, so i-- makes the next iteration
					// re-check index i. Example: [A,A,B] removing A goes i=0 remove giving [A,B],
					// back to i=0 remove giving [B], then i=0 keeps B.
					annotationsArray.remove(i);
					i--;
				}
			}

			//check if the other objects are having the same type id as well
			for(int i = 0; i < annotationsArray.length(); i++)
			{
				// Runs on the array after removal, so only surviving entries decide whether the
				// Solr lexicon is kept.
				JSONObject individualAnnotationObject = annotationsArray.getJSONObject(i);
				String individualAnnotationObjectEntityTypeID = individualAnnotationObject.getString("entitytypeid");

				if(individualAnnotationObjectEntityTypeID.equals(entityTypeId))
				{
					isLexiconRemovalFromSolrRequired = false;
				}
			}



			//if no annotation then return an error
			if(noAnnotationFound)
			{
				// Nothing matched, so nothing is written to the database and Solr is not touched.
				response.setMessage("no annotations found for the removal");
				JSONObject responseJSON = response.getJSON();
				responseJSON.put("annotation_removed", false);


				return Response.status(response.getStatus()).type(MediaType.APPLICATION_JSON).entity(responseJSON.toString()).build();
			}


			entityJsonObject.put("annotations", annotationsArray);



			// As in creation, the database is updated before Solr, so a Solr failure is reported
			// after the removal is stored.
			CommunicationEditDBService.updateCommEditFeatures(connection, communicationId, reviewerIdUpdatingAnnotation, entityJsonObject.toString());


			//remove the lexicon of the entity type from solr
			if(isLexiconRemovalFromSolrRequired)
			{
				removeLexiconFromSolr(communicationId, entityJson, request);
			}


			response.setMessage("annotation removed");
			JSONObject responseJSON = response.getJSON();
			responseJSON.put("annotation_removed", true);


			return Response.status(response.getStatus()).type(MediaType.APPLICATION_JSON).entity(responseJSON.toString()).build();

		} catch (SQLException | SIException | IOException e) {
			LOG.log(Level.SEVERE, "Error in remove communication annotations", e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).entity(e.toString()).build();
		}


	}


	/**
	 * Reads entitytypeid as a long and resolves its name through CommunicationEditDBService with
	 * the servlet request. Any failure is wrapped in SIException, including a missing or
	 * non-numeric id, in which case the message shows id 0 because the read failed before
	 * entityTypeId was assigned.
	 */
	private String getEntityType(JSONObject entityJsonObj, HttpServletRequest request) throws SIException{
		String entityType = null;
		long entityTypeId = 0;
		try{
			entityTypeId = entityJsonObj.getLong("entitytypeid");
			entityType = CommunicationEditDBService.getEntityTypeName(entityTypeId, request);

			return entityType;
		} catch (Exception ex) {
			throw new SIException("entity type is not found for entityid: "+ entityTypeId, ex);
		} 

	}

	/**
	 * @param communicationId
	 * @param entityJson
	 * @param request
	 * @throws Exception 
	 */
	private void removeLexiconFromSolr(String communicationId, JSONObject entityJson, HttpServletRequest request) throws Exception{

		// Sends {"commid": id, "lexicon_ss": entity type name} to
		// SIFSSolrUtil.removeLexiconsInSolr; the payload has the same shape as in
		// createLexiconInSolr.
		LOG.log(Level.FINE, "Starting Solr Update for lexicon removal");
		JSONObject jsonObjectSolr = new JSONObject();
		jsonObjectSolr.put("commid", communicationId);

		String entityType = getEntityType (entityJson, request);
		jsonObjectSolr.put("lexicon_ss", entityType);

		String solrUpdationJSON =  jsonObjectSolr.toString();
		LOG.log(Level.FINE, "JSON for lexocon updation:" + solrUpdationJSON);

		SIFSSolrUtil.removeLexiconsInSolr(solrUpdationJSON);
		LOG.log(Level.FINE, "Completed Solr Update for lexicon removal");

	}

	/**
	 * @param communicationId
	 * @param entityJson
	 * @param request
	 * @throws Exception 
	 */
	private void createLexiconInSolr(String communicationId, JSONObject entityJson, HttpServletRequest request) throws Exception{

		// Builds the same commid/lexicon_ss payload as removeLexiconFromSolr but hands it to
		// SIFSSolrUtil.updateLexiconsInSolr.
		LOG.log(Level.FINE, "Starting Solr Update for lexicon");
		JSONObject jsonObjectSolr = new JSONObject();
		jsonObjectSolr.put("commid", communicationId);

		String entityType = getEntityType (entityJson, request);
		jsonObjectSolr.put("lexicon_ss", entityType);

		String solrUpdationJSON =  jsonObjectSolr.toString();
		LOG.log(Level.FINE, "JSON for lexocon updation:" + solrUpdationJSON);

		SIFSSolrUtil.updateLexiconsInSolr(solrUpdationJSON);
		LOG.log(Level.FINE, "Completed Solr Update for lexicon");

	}



}
