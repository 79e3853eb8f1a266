/*
 * Serves the party-facing GET endpoints under /surveillanceui/v1/party, turning path or query text
 * into ids and SQL dates, asking PartyDBService for data and rendering the result through the JSON
 * methods of Party, Alert or Evidence. Each handler opens its own connection from SIDB2Connection
 * in try-with-resources, so the connection is closed before the HTTP response is built. A lookup
 * that finds nothing still answers 200 with a fixed empty shape rather than an error status.
 * Failures are logged at SEVERE and become a 500 whose body is the exception's toString text.
 */
package com.ibm.sifs.services.resource;

import com.ibm.sifs.services.common.util.SIDB2Connection;
import com.ibm.sifs.services.common.util.SIException;
import com.ibm.sifs.services.dao.PartyDBService;
import com.ibm.sifs.services.pojo.Alert;
import com.ibm.sifs.services.pojo.Evidence;
import com.ibm.sifs.services.pojo.Party;

import java.sql.Date;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Party details, behavior, alert information for a party
 *
 */
@Path("/surveillanceui/v1/party")
public class PartyResource {

	// Logging framework
	private static final String CLASS_NAME = PartyResource.class.getName();
	/**
	 * Shared by every handler: FINE entries trace entry and full response bodies, SEVERE entries
	 * carry the stack trace.
	 */
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);

	/**
	 * Service to fetch emotion evidences for a party, risk indicator and date.
	 * @param partyId
	 * @param riskIndicatorId
	 * @param date
	 * @return
	 */
	@GET
	@Path("/emotionEvidence")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getEmotionEvidence(@QueryParam("partyid") String partyId, @QueryParam("riskid") String riskIndicatorId, @QueryParam("date") String date){

		String response = null;
		JSONObject responseObject = new JSONObject();

		// One connection per request; try-with-resources closes it whether the block returns
		// normally or throws.
		try (Connection connection = SIDB2Connection.getConnection()) {
			LOG.log(Level.FINE,"Enter get emotion evidence for party id:"+partyId);


			// Date format used : yyyy-MM-dd
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			java.sql.Date  sqlDate=null;

			// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
			// failing, and text after the yyyy-MM-dd part is ignored; a missing date throws and
			// ends in the 500 branch below.
			java.util.Date dt = sdf.parse(date);
			// The SQL date keeps the parsed instant, which is midnight of that day in the JVM's
			// default time zone.
			sqlDate = new java.sql.Date(dt.getTime());
			
			// Both ids go through Integer.parseInt, so a missing or non-numeric value throws
			// NumberFormatException and is answered with a 500.
			ArrayList<Evidence> evidenceList = PartyDBService.getEmotionEvidence(connection, Integer.parseInt(partyId), Integer.parseInt(riskIndicatorId), sqlDate);
			JSONArray evidenceJSONArray = new JSONArray();
			// One array element per Evidence, in the order the DAO returned them; an empty list
			// yields {"evidences":[]}.
			for (Evidence evi : evidenceList) {
				evidenceJSONArray.put(evi.getJSON());
			}
			responseObject.put("evidences", evidenceJSONArray);
			response = responseObject.toString(); 

		}
		catch(Exception e)
		{
			LOG.log(Level.SEVERE, "Error fetching behavior profile " + e.getMessage(), e);

			// The body is e.toString(), the exception class name followed by its message.
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.type(MediaType.APPLICATION_JSON)
					.entity(e.toString()).build();

		}
		// Removes every backslash character from the serialized text, whether it came from a JSON
		// escape sequence or not.
		response = response.replaceAll("\\\\", "");
		LOG.log(Level.FINE,"Response for get Behavior Profile: " + response);
		return Response.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON)
				.entity(response).build();

	}

	/**
	 * Service to fetch behavior profile for a party, given startDate and endDate.
	 * endDate is only used when startDate is provided.
	 * @param partyId
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	@GET
	@Path("{partyId}/behaviourProfile")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getPartyBehaviour(@PathParam("partyId") String partyId,@QueryParam("startDate") String startDate, @QueryParam("endDate") String endDate) {

		String response = null;
		JSONObject responseObject = new JSONObject();

		Date sqlStartDate = null;
		Date sqlEndDate = null;
		try (Connection connection = SIDB2Connection.getConnection()) {

			LOG.log(Level.FINE,"Enter Get Behavior Profile for party Id: "+partyId);


			// Date format used : yyyy-MM-dd
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			
			// Dates are parsed only when startDate is present: with no startDate both bounds stay
			// null even if endDate is sent, and with startDate but no endDate only the lower bound
			// is set.
			if(startDate != null){
				java.util.Date date = sdf.parse(startDate);
				sqlStartDate = new Date(date.getTime());
				if(endDate != null){
					date = sdf.parse(endDate);
					sqlEndDate = new Date(date.getTime());
				}
				else
				{
					LOG.log(Level.FINE,"End date not provided, fetching behavior profile for all available dates");
				}
			}
			
			// The DAO receives the bounds as they stand, so it must accept null for either or
			// both.
			Party party = PartyDBService.getBehaviorProfile(connection,Integer.parseInt(partyId), sqlStartDate, sqlEndDate);
			
			
			
			if(party == null)
			{
				// No behavior profile found for the party. Send an empty array
				LOG.log(Level.FINE,"Behavior profile not found for requested party");
				// Fixed body returned with status 200 when the DAO reports no party.
				response = "{\"behaviorprofile\": []}"; 
			}
			else
			{
				// The whole body is the object built by Party, so its top-level keys are defined
				// there rather than here.
				responseObject = party.getBehaviourProfileJSON();
				response = responseObject.toString();    
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Error fetching behavior profile " + e.getMessage(), e);

			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.type(MediaType.APPLICATION_JSON)
					.entity(e.toString()).build();
		}
		response = response.replaceAll("\\\\", "");
		LOG.log(Level.FINE,"Response for get Behavior Profile: "+response);

		return Response.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON)
				.entity(response).build();
	}

	
	/**
	 * Service to fetch list of anomalies associated with a particular party
	 * endDate is only used when startDate is provided.
	 * @param partyId
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	@GET
	@Path("{partyId}/anomaly")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getPartyAnomaly(@Context HttpServletRequest request, @PathParam("partyId") String partyId,@QueryParam("startDate") String startDate, @QueryParam("endDate") String endDate) {

		String response = null;
		JSONObject responseObject = new JSONObject();

		Date sqlStartDate = null;
		Date sqlEndDate = null;
		try (Connection connection = SIDB2Connection.getConnection()) {

			LOG.log(Level.FINE,"Enter Get Anomaly Profile for party id : "+partyId);


			// Date format used : yyyy-MM-dd
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			
			// Same date rule as the behaviour profile: endDate only counts when startDate is
			// given.
			if(startDate != null){
				java.util.Date date = sdf.parse(startDate);
				sqlStartDate = new Date(date.getTime());
				if(endDate != null){
					date = sdf.parse(endDate);
					sqlEndDate = new Date(date.getTime());
				}
				else
				{
					LOG.log(Level.FINE,"End date not provided, fetching behavior profile for all available dates");
				}
			}
			
			// The servlet request is handed to the DAO unchanged; this resource reads nothing from
			// it itself.
			Party party = PartyDBService.getAnomalyProfile(connection, request , Integer.parseInt(partyId), sqlStartDate, sqlEndDate);
			
			
			
			if(party == null)
			{
				// No anomalies found for the party. Send an empty array
				LOG.log(Level.FINE,"Anomaly profile not found for requested party");
				// Empty result keeps the commanomalies key so the client sees the same shape as a
				// filled answer.
				response = "{\"commanomalies\": []}"; 
			}
			else
			{
				responseObject = party.getAnomalyProfileJSON();
				response = responseObject.toString();    
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Error fetching anomaly profile " + e.getMessage(), e);

			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.type(MediaType.APPLICATION_JSON)
					.entity(e.toString()).build();
		}
		response = response.replaceAll("\\\\", "");
		LOG.log(Level.FINE,"Response for get Anomaly Profile: "+response);

		return Response.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON)
				.entity(response).build();
	}
	
	/**
	 * Get party alert summary details 
	 * If party does not exist return an empty array.
	 *
	 * Sample JSON response 
	 * {
		"party": {
			...
			"alerthistory": []
		}
	}
	 * @return
	 */
	@GET
	@Path("{partyId}/summary")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getPartyAlertSummary(@PathParam("partyId") String partyId) {

		String response = null;
		JSONObject responseObject = new JSONObject();
		JSONObject partyJSONObject = null;
		try (Connection connection = SIDB2Connection.getConnection()) {

			LOG.log(Level.FINE,"Entered Party Summary with party id : "+partyId);
			// This first query only decides whether the party has alerts; a null result stops here
			// with {"party": []} and 200.
			Party party = PartyDBService.getAlertSummary(
					connection,
					Integer.parseInt(partyId));
			if (party == null) {
				// No alerts found for the party. Send an empty array
				LOG.log(Level.FINE,"No alerts found for requested party");
				response = "{\"party\": []}";
			} else {
				//Get the party details for the party id 
				party = PartyDBService.getPartyMaster(
						connection, party);
				
				// getAlertSummaryJSON is called on the object returned by getPartyMaster, not on
				// the one from getAlertSummary.
				partyJSONObject = party.getAlertSummaryJSON();
				
				
				//Get all alert details for the same party 
				List<Alert> alertList = PartyDBService.getAllAlertsOnParty(connection, Integer.parseInt(partyId));
				// The alert history is a separate query with the same id, parsed a second time;
				// each Alert becomes one element in list order.
				JSONArray alertJSONArray = new JSONArray();
				for (Alert alert : alertList) {
					alertJSONArray.put(alert.getJSON());
				}
				
				// JSONObject.put replaces an existing key, so this history overrides any
				// alerthistory entry produced by getAlertSummaryJSON.
				partyJSONObject.put("alerthistory", alertJSONArray);
				responseObject.put("party", partyJSONObject);
				response = responseObject.toString();
			
			}

		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Error fetching party profile " + e.getMessage(), e);

			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.type(MediaType.APPLICATION_JSON)
					.entity(e.toString()).build();
		}
		response = response.replaceAll("\\\\", "");
		LOG.log(Level.FINE,"Response for getAlertDetails: "+response);

		return Response.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON)
				.entity(response).build();
	}
	
	/**
	 * Service to fetch top parties profiles
	 * @return
	 */
	@GET
	@Path("/topParties")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getPartyProfile() {

		String response = null;
		JSONObject responseObject = new JSONObject();
		JSONObject partyJSONObject = null;
		JSONArray partyArray = null;
		try (Connection connection = SIDB2Connection.getConnection()) {

			LOG.log(Level.FINE,"Entered Top Parties service  ");
			// Parties come keyed by a Long id; only the values are rendered, and the keys are not
			// written into the response.
			Map<Long, Party> parties = PartyDBService.getAllPartyProfiles(connection);
			// A null map gives the empty array directly; an empty non-null map also ends as
			// {"parties":[]} because the loop adds nothing.
			if (parties == null) {
				// No parties found. Send an empty array
				LOG.log(Level.FINE,"Requested party not found");
				response = "{\"parties\":[]}";
			} else {
				LOG.log(Level.FINE,"party count  "+parties.size());
				// Array order follows the iteration order of whatever Map implementation the DAO
				// returns.
				Iterator< java.util.Map.Entry<Long, Party> > it = parties.entrySet().iterator();
				partyArray = new JSONArray();
				while (it.hasNext()) {
					java.util.Map.Entry<Long, Party> pair = it.next();
					partyJSONObject = pair.getValue().getPartyListJSON();
					partyArray.put(partyJSONObject);
					
				}					
				responseObject.put("parties", partyArray);
				response = responseObject.toString();
			}

		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Error fetching parties " + e.getMessage(), e);

			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.type(MediaType.APPLICATION_JSON)
					.entity(e.toString()).build();
		}

		LOG.log(Level.FINE,"Response for getAlertDetails: " + response);

		return Response.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON)
				.entity(response).build();
	}
	
	
	/**
	 * Service to fetch party profile 
	 * @param partyId
	 * @return
	 */
	@GET
	@Path("{partyid}/profile")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getPartyProfile(@PathParam("partyid") String partyId) {

		String response = null;
		JSONObject responseObject = new JSONObject();
		try (Connection connection = SIDB2Connection.getConnection()) {

			LOG.log(Level.FINE,"Enter Party Profile service with party Id :"+partyId);
			// Overloads the no-argument getPartyProfile; JAX-RS tells them apart by path, not by
			// Java signature.
			Party party = PartyDBService.getPartyProfile(connection,Integer.parseInt(partyId));
			if (party == null) {
				// Party not found. Send an empty profile object
				LOG.log(Level.FINE,"Requested party not found");
				// Not found yields an empty object under partyprofile, unlike the empty arrays the
				// other handlers send.
				response = "{\"partyprofile\":{}}";
			} else {
				responseObject = party.getJSON();
				response = responseObject.toString();
			}

		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Error fetching party profile " + e.getMessage(), e);

			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.type(MediaType.APPLICATION_JSON)
					.entity(e.toString()).build();
		}

		LOG.log(Level.FINE,"Response for getAlertDetails: " + response);

		return Response.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON)
				.entity(response).build();
	}

	/**
	 * This service will fetch the party id for an employee id.
	 * 
	 * Sample JSON response:
	 * 
	 * { "partyid": 1111111 }
	 * 
	 * @param employeeId Id of the employee 
	 * @return the response entity
	 */

	@GET
	@Path("/{employeeid}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getPartIdForEmployeeId(@PathParam(value = "employeeid") String employeeId) {

		LOG.entering(CLASS_NAME, "getPartIdForEmployeeId", "Get Party Id for employee id ="+ employeeId);

		try (Connection connection = SIDB2Connection.getConnection()) {
			String response = null;
			// The employee id is passed through as text without any parsing here.
			long partyId = PartyDBService.getPartIdForEmployeeId(connection, employeeId);
			JSONObject responseObject = new JSONObject();

			// A party id of 0 is treated as not found, and the body is then the empty object {}
			// with status 200.
			if (partyId == 0) {
				LOG.log(Level.FINE,"Couldn't find the details for given input");
				
			} else {

				// Example: a DAO result of 1111111 gives the body {"partyid":1111111}.
				responseObject.put("partyid", partyId); 
			}

			response = responseObject.toString();
			LOG.log(Level.FINE,"Response for getPartIdForEmployeeId: " + response);

			return Response.status(Response.Status.OK)
					.type(MediaType.APPLICATION_JSON)
					.entity(response).build();

		} catch (SQLException | SIException e) {

			LOG.log(Level.SEVERE, "Error getting party id", e);

			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.type(MediaType.APPLICATION_JSON)
					.entity(e.toString()).build();
		}

	}

	/**
	 * This service will fetch party information
	 * 
	 * Sample JSON response:
	 * 
	 * { "partyid": 1111111, "partycontactpoint": "12345", "partyname":
	 * "<name>", "partydivision": "ITO" }
	 * 
	 * @param searchAttributeName name of the attribute to search by
	 * @param searchAttributeValue value of the attribute to search for
	 * @return the response entity
	 */

	@GET
	@Path("/search/{searchattributename}/{searchattributevalue}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getPartyBySearch(@PathParam(value = "searchattributename") String searchAttributeName, @PathParam(value = "searchattributevalue") String searchAttributeValue) {

		LOG.entering(CLASS_NAME, "getPartyBySearch", "Search for Party Id  ="+ searchAttributeName);

		try (Connection connection = SIDB2Connection.getConnection()) {

			String response = null;
			JSONObject responseObject = null;

			// Only the attribute name contactpoint, in any letter case, triggers a lookup; any
			// other name skips the lookup branch.
			if (searchAttributeName.equalsIgnoreCase("contactpoint")) {
				Party party  =PartyDBService.getPartyByContactID(connection, searchAttributeValue);
				if(party == null){
					LOG.log(Level.FINE,"Couldn't find the details for given input");
					// An unknown contact point answers 200 with the empty object {}.
					response = "{}";
				}else
					
				{
					responseObject = new JSONObject();
					responseObject.put("partyid", party.getPartyId()); 
					responseObject.put("partydivision", party.getPartyDivision());
					responseObject.put("partyname", party.getPartyFullName());
					// The contact point in the answer echoes the request value rather than a value
					// read from the database.
					responseObject.put("partycontactpoint", searchAttributeValue);
					
					response = responseObject.toString();
				}

			}

			
			LOG.log(Level.FINE,"Response for getPartyBySearch: " + response);

			return Response.status(Response.Status.OK)
					.type(MediaType.APPLICATION_JSON)
					.entity(response).build();

		} catch (SQLException | SIException e) {

			LOG.log(Level.SEVERE, "Error searching party ", e);

			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.type(MediaType.APPLICATION_JSON)
					.entity(e.toString()).build();
		}

	}
	
}
