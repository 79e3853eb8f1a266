/*
 * Serves REST endpoints under /alertservice/v1/alert that read alerts, involved parties,
 * evidences, networks, feature tags and risk data, and that create or update alerts, evidences and
 * communication tags. The read endpoints share one pattern: fetch a list or object from
 * AlertDBService or RMSService, turn each item into JSON through its own JSON method, wrap the
 * result under a fixed key, and return 200, or 500 with the exception text. The write endpoints
 * parse the body with org.json, build Alert, Party and Evidence objects through the private
 * create...FromJSON helpers, and persist them on a connection that try-with-resources closes. Only
 * after the database write succeeds does the same data go to Solr and, for new alerts, to the case
 * manager, and failures there are logged without changing the HTTP status. No instance state
 * exists; only the static logger and class name are shared.
 */
package com.ibm.sifs.services.resource;

import com.ibm.sifs.services.common.util.SIDB2Connection;
import com.ibm.sifs.services.common.util.SIDBUtil;
import com.ibm.sifs.services.common.util.SIException;
import com.ibm.sifs.services.common.util.SIJNDIManager;
import com.ibm.sifs.services.common.util.SIUtil;
import com.ibm.sifs.services.common.util.ServiceResponse;
import com.ibm.sifs.services.dao.AlertDBService;
import com.ibm.sifs.services.dao.CommDBService;
import com.ibm.sifs.services.dao.PartyDBService;
import com.ibm.sifs.services.dao.RMSService;
import com.ibm.sifs.services.pojo.Alert;
import com.ibm.sifs.services.pojo.AlertRiskIndicator;
import com.ibm.sifs.services.pojo.CommFeatures;
import com.ibm.sifs.services.pojo.Communication;
import com.ibm.sifs.services.pojo.Evidence;
import com.ibm.sifs.services.pojo.Feature;
import com.ibm.sifs.services.pojo.Lexicon;
import com.ibm.sifs.services.pojo.Network;
import com.ibm.sifs.services.pojo.Party;
import com.ibm.sifs.services.pojo.RiskIndicatorMaster;
import com.ibm.sifs.services.util.SIFSCaseManagerUtil;
import com.ibm.sifs.services.util.SIFSServicesUtil;
import com.ibm.sifs.services.util.SIFSSolrUtil;
import com.ibm.sifs.solr.SolrService;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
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
 * Holds no fields besides the static logger pair, so one instance can serve any number of
 * requests, and each method opens whatever connection it needs. The path here is the prefix for
 * every sub-path declared on the methods below.
 */
@Path("/alertservice/v1/alert")
public class AlertServices {

    /**
     * Passed as the source class to LOG.entering, so the entry records and the logger name match.
     */
    private static final String CLASS_NAME = AlertServices.class.getName();
    /**
     * Logger keyed by the fully qualified class name. Response bodies are logged at FINE, and
     * failures are logged at SEVERE with the exception attached.
     */
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    /**
     * Fetches all the alert types in the database and returns them as a JSON
     * object
     *
     * @return Response containing a JSON object
     */
    @GET
    @Path("/types")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAlertTypes() {
        // The third argument is a fixed label, not a request value, because this endpoint takes no
        // parameters.
        LOG.entering(CLASS_NAME, "getAlertTypes", "Get Alert Types");
        try {
            String response = null;

            List<String> alertTypeList = AlertDBService.getAlertTypes();

            JSONObject responseObject = new JSONObject();
            JSONArray alertTypeJSONArray = new JSONArray();
            // A null or empty list still yields a 200 with {"alerttypes":[]}, so clients never
            // have to tell "no types" apart from a missing key.
            if (alertTypeList == null || alertTypeList.isEmpty()) {
                LOG.log(Level.FINE, "Couldn't find the details for given input");
            } else {
                for (String alertTypes : alertTypeList) {
                    alertTypeJSONArray.put(alertTypes);
                }
            }
            // The array goes in under "alerttypes" in both branches, so the response shape is the
            // same whether or not any rows were found.
            responseObject.put("alerttypes", alertTypeJSONArray);

            response = responseObject.toString();
            LOG.log(Level.FINE, "Response for getAlertTypes: " + response);

            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON).
                    entity(response).build();
        } catch (SQLException | SIException e) {
            LOG.log(Level.SEVERE, "Error in getAlertTypes", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).
                    entity(e.toString()).build();
        }
    }

    /**
     * Retrieves all the lexicons from the Risk Model Service, grouped by category,
     * and returns them as a JSON array
     * @param request
     * @return
     */
    @GET
    @Path("/allentitytypes")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllEntityTypes(@Context HttpServletRequest request) {
        LOG.entering(CLASS_NAME, "getAllEntityTypes");
        try {
            String response = null;

            // The request is passed through to RMSService, which gets the grouped lexicons using
            // it. Each map key is a category, and each value is that category's lexicons.
            Map<String, List<Lexicon>> lexiconMap = RMSService.getAllLexicons(request);

            JSONArray responseArrayObject = null;
            // Null and empty maps both give an empty JSON array, so the endpoint answers 200 with
            // [] rather than an error.
            if (lexiconMap == null || lexiconMap.isEmpty()) {
                LOG.log(Level.FINE, "Couldn't find the details for given input");
                responseArrayObject = new JSONArray();
            } else {
                responseArrayObject = new JSONArray();
                JSONObject evidenceJSONObject = null;
                // Each map entry becomes one object {"category": key, "lexicons": [...]}. The
                // output order follows the iteration order of whatever map RMSService returned.
                for (Map.Entry<String, List<Lexicon>> pair : lexiconMap.entrySet()) {
                    evidenceJSONObject = new JSONObject();
                    String category = pair.getKey();
                    List<Lexicon> lexiconList = pair.getValue();

                    JSONArray lexiconJSONArray = new JSONArray();
                    for (Lexicon lexicon : lexiconList) {
                        lexiconJSONArray.put(lexicon.getJSON());
                    }
                    evidenceJSONObject.put("category", category);
                    evidenceJSONObject.put("lexicons", lexiconJSONArray);
                    responseArrayObject.put(evidenceJSONObject);
                }
            }

            response = responseArrayObject.toString();
            LOG.log(Level.FINE, "Response for getAllEntityTypes: " + response);
            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON).
                    entity(response).build();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Error getting Entity types", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).
                    entity("Error getting Entity types.").build();
        }
    }

    /**
     * Fetches all the alert details from the database and returns them as a JSON object
     *
     * @return Response containing a JSON object
     */
    @GET
    @Path("/alerts")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllAlerts() {
        LOG.entering(CLASS_NAME, "getAllAlerts", "Get All Alerts");
        try {
            String response = null;

            List<Alert> alertList = AlertDBService.getAllAlerts();

            JSONObject responseObject = new JSONObject();
            JSONArray alertJSONArray = new JSONArray();
            // An empty result is still a 200 with {"alerts":[]}. ParseException is also caught
            // below because building each alert's JSON or loading alerts can throw it.
            if (alertList == null || alertList.isEmpty()) {
                LOG.log(Level.FINE, "Couldn't find the details for given input");
            } else {
                for (Alert alert : alertList) {
                    alertJSONArray.put(alert.getJSON());
                }
            }
            responseObject.put("alerts", alertJSONArray);

            response = responseObject.toString();
            LOG.log(Level.FINE, "Response for getAllAlerts: " + response);

            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON).
                    entity(response).build();
        } catch (SQLException | SIException | ParseException e) {
            LOG.log(Level.SEVERE, "Error in getAllAlerts", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).
                    entity(e.toString()).build();
        }
    }

    /**
     * Gets all the alert details for a particular alert id and returns them as a JSON object
     * @param request
     * @param alertId
     * @param forHeader
     * @return
     */

    @GET
    @Path("/{alertid}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAlertDetails(@Context HttpServletRequest request, @PathParam("alertid") long alertId, @QueryParam("forHeader") boolean forHeader) {

        LOG.entering(CLASS_NAME, "getAlertDetails", "Get Alert details for=" + alertId);

        try {
            String response = null;

            // Every other lookup in this method runs only once this alert is found. An unknown id
            // returns 200 with an empty object {}, not a 404.
            Alert alert = AlertDBService.getAlert(alertId);

            JSONObject responseObject = new JSONObject();
            if (alert == null) {
                LOG.log(Level.FINE, "Couldn't find the details for given input");
            } else {
                JSONObject alertJSONObject = alert.getJSON();

                // Parties use their short JSON form here, which is lighter than the form used by
                // the involvedemployees endpoint.
                List<Party> partyList = AlertDBService.getInvolvedParties(alertId);

                JSONArray partyJSONArray = new JSONArray();
                for (Party party : partyList) {
                    partyJSONArray.put(party.getShortJSON());
                }
                alertJSONObject.put("involvedparties", partyJSONArray);

                // Becomes true as soon as any evidence has type "Trade", compared ignoring case,
                // so "TRADE" and "trade" also count. Once set, the inner check is skipped, but
                // every evidence is still added to the array.
                boolean hasTradeEvidence = false;
                List<Evidence> evidenceList = AlertDBService.getAlertEvidences(alertId);

                JSONArray alertEvidenceJSONArray = new JSONArray();
                for (Evidence evidence : evidenceList) {
                    if (hasTradeEvidence == false) {
                        if(evidence.getEvidenceType().equalsIgnoreCase("Trade")){
                            hasTradeEvidence=true;
                        }
                    }
                    alertEvidenceJSONArray.put(evidence.getJSON());
                }
                alertJSONObject.put("evidences", alertEvidenceJSONArray);
                // Example: evidences of types Comm, Trade, Comm give hastradeevidences true and
                // all three evidences in the array; only Comm evidences give false.
                alertJSONObject.put("hastradeevidences", hasTradeEvidence);
                // When the forHeader query parameter is absent, JAX-RS binds the primitive boolean
                // to false, so the full reasoning block is built by default. Callers that only
                // need header data pass forHeader=true to skip the risk indicator query and the
                // RMS call.
                if (!forHeader) {
                    JSONObject reasoningJSONObject = new JSONObject();
                    // The map groups risk indicators by their timestamp. Each group becomes one
                    // evidence entry that carries a formatted date and epoch time for the same
                    // instant, so clients can display the date or sort by the number.
                    Map<Timestamp, List<AlertRiskIndicator>> alertRiskIndicatorMap = AlertDBService.getAlertRiskIndicators(alertId);

                    JSONArray evidenceJSONArray = new JSONArray();
                    JSONArray alertRiskIndicatorJSONArray = null;
                    for (Map.Entry<Timestamp, List<AlertRiskIndicator>> pair : alertRiskIndicatorMap.entrySet()) {
                        JSONObject evidenceJSONObject = new JSONObject();

                        Timestamp timestamp = pair.getKey();
                        List<AlertRiskIndicator> alertRiskIndicatorList = pair.getValue();

                        alertRiskIndicatorJSONArray = new JSONArray();
                        for (AlertRiskIndicator alertRiskIndicator : alertRiskIndicatorList) {
                            alertRiskIndicatorJSONArray.put(alertRiskIndicator.getJSON());
                        }
                        evidenceJSONObject.put("values", alertRiskIndicatorJSONArray);
                        evidenceJSONObject.put("date", SIDBUtil.formatToDate(timestamp));
                        evidenceJSONObject.put("epochtime", SIDBUtil.getEpochTime(timestamp));
                        evidenceJSONArray.put(evidenceJSONObject);
                    }
                    reasoningJSONObject.put("evidence", evidenceJSONArray);
                    // The network part of the reasoning is the risk model JSON that RMSService
                    // returns for this alert's model id, so it reflects the model rather than the
                    // evidence rows.
                    reasoningJSONObject.put("network", RMSService.getAlertRiskModelJSON(request, alert.getRiskModelId()));
                    responseObject.put("reasoning", reasoningJSONObject);
                }
                // "alert" sits beside "reasoning" at the top level, not inside it. With
                // forHeader=true only "alert" is present.
                responseObject.put("alert", alertJSONObject);
            }
            response = responseObject.toString();
            LOG.log(Level.FINE, "Response for getAlertDetails: " + response);

            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON).
                    entity(response).build();
        } catch (SQLException | SIException | ParseException | IOException e) {
            LOG.log(Level.SEVERE, "Error getting alert details", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).
                    entity(e.toString()).build();
        }
    }

    /**
     * Given an alert id, gets all the IVPs involved in that alert and returns them as a JSON object
     *
     * @param alertId
     * @return
     */
    @GET
    @Path("/involvedemployees/{alertid}/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getInvolvedEmployeesForAlert(@PathParam("alertid") long alertId) {
        LOG.entering(CLASS_NAME, "getInvolvedEmployeesForAlert", "Get Involved Employees details for=" + alertId);
        try {
            ArrayList<Party> partyList = AlertDBService.getInvolvedEmployeesForAlert(alertId);
            JSONObject responseJSON = new JSONObject();
            JSONArray partyJSONArray = new JSONArray();
            // A null or empty list gives 200 with {"involvedparties":[]}. Each party uses its
            // alert-specific JSON form, which differs from the short form used in getAlertDetails.
            if (partyList == null || partyList.isEmpty()) {
                LOG.log(Level.FINE, "Couldn't find the details for given input");

            } else {
                for (Party party : partyList) {
                    partyJSONArray.put(party.getInvolvedPartyForAlertJSON());
                }
            }
            responseJSON.put("involvedparties", partyJSONArray);
            String response = responseJSON.toString();
            LOG.log(Level.FINE, "Response for getInvolvedEmployeesForAlert: " + response);
            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON).
                    entity(response).build();
        } catch (SQLException | SIException | IOException e) {
            LOG.log(Level.SEVERE, "Error getting alert details", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).
                    entity(e.toString()).build();
        }
    }

    /**
     * Given an alert id and evidence id, finds all the details and returns them as a JSON object
     *
     * @param alertId
     * @param evidenceId
     * @return
     */
    @GET
    @Path("/{alertid}/commevidences/{evidenceid}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEvidenceDetails(@PathParam("alertid") long alertId, @PathParam("evidenceid") long evidenceId) {

        LOG.entering(CLASS_NAME, "getEvidenceDetails", "Get Evidence details for=" + evidenceId);

        try {
            String response = null;
            // The evidence is looked up by its own id alone. An id that matches nothing returns
            // 200 with {}.
            Evidence evidence = AlertDBService.getEvidence(evidenceId);
            JSONObject responseObject = null;

            if (evidence == null) {
                LOG.log(Level.FINE, "Couldn't find the details for given input");
                responseObject = new JSONObject();
            } else {
                responseObject = evidence.getJSON();
                Communication communicataion = null;
                String mentioned = null;
                // Only communication evidences carry a communication id. Other evidence types
                // return just their own JSON, without communicationDetails or mentioned.
                if (evidence.getCommunicationId() != null) {
                    // The communication body comes from Solr, not the database. If Solr returns
                    // nothing, the communicationDetails key is left out, but "mentioned" is still
                    // looked up from the database.
                    communicataion = SIFSSolrUtil.getCommunicationDetails(evidence.getCommunicationId());
                    if (communicataion != null) {
                        responseObject.put("communicationDetails", communicataion.getJSON());
                    }
                    mentioned = AlertDBService.getEvidenceMentiond(evidence.getCommunicationId());
                    // In org.json, putting a null value removes the key, so when no mention text
                    // is found the response simply has no "mentioned" field.
                    responseObject.put("mentioned", mentioned);
                }
            }
            response = responseObject.toString();
            LOG.log(Level.FINE, "Response for getEvidenceDetails: " + response);
            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON).
                    entity(response).build();
        } catch (SQLException | SIException | ParseException | IOException e) {
            LOG.log(Level.SEVERE, "Error getting evidence details", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).
                    entity(e.toString()).build();
        }
    }

    /**
     * Gets the network details of an alert, sorted and limited to the first 10 entries,
     * and returns them as a JSON object
     * @param alertId
     * @return
     */
    @GET
    @Path("/{alertid}/network")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getNetworkDetails(@PathParam("alertid") long alertId) {

        LOG.entering(CLASS_NAME, "getNetworkDetails", "Get Network details for=" + alertId);

        try {
            String response = null;

            List<Network> networkList = AlertDBService.getNetworkDetails(alertId);

            JSONObject responseObject = new JSONObject();
            JSONArray networkJSONArray = new JSONArray();
            if (networkList == null || networkList.isEmpty()) {
                LOG.log(Level.FINE, "Couldn't find the details for given input");
            } else {
                // The list is sorted in Network's natural order, defined by its compareTo, before
                // truncation, so the ten kept are the first ten in that order. Example: 25 entries
                // are sorted, then entries 0 to 9 are returned; 7 entries are all returned.
                Collections.sort(networkList);
                if (networkList.size() > 10) {
                    // subList is a view of the sorted list, not a copy. It is only read in the
                    // loop below, so the view is enough.
                    networkList = networkList.subList(0, 10);
                }
                for (Network network : networkList) {
                    networkJSONArray.put(network.getJSON());
                }
            }
            responseObject.put("network", networkJSONArray);

            response = responseObject.toString();
            LOG.log(Level.FINE, "Response for getNetworkDetails: " + response);

            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON).
                    entity(response).build();
        } catch (SQLException | SIException | ParseException | IOException e) {
            LOG.log(Level.SEVERE, "Error getting network details", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).
                    entity(e.toString()).build();
        }
    }

    /**
     * Returns the feature tags and their descriptions from a master table as a JSON object
     *
     * @return
     */
    @GET
    @Path("/alltags")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllFeatureTags() {

        LOG.entering(CLASS_NAME, "getAllFeatureTags");

        try {
            String response = null;

            // Each Feature is rendered with its tag JSON, not its full JSON, so the response is a
            // bare array of tag and description entries rather than an object wrapper.
            List<Feature> featureList = AlertDBService.getAllFeatureTags();

            JSONArray responseArrayObject = null;
            if (featureList == null || featureList.isEmpty()) {
                LOG.log(Level.FINE, "Couldn't find the details for given input");
                responseArrayObject = new JSONArray();
            } else {
                responseArrayObject = new JSONArray();
                for (Feature feature : featureList) {
                    responseArrayObject.put(feature.getFeatureTagsJSON());
                }
            }

            response = responseArrayObject.toString();
            LOG.log(Level.FINE, "Response for getAllFeatureTags: " + response);
            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON).
                    entity(response).build();
        } catch (SQLException | SIException | IOException e) {
            LOG.log(Level.SEVERE, "Error getting feature tags details", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).
                    entity(e.toString()).build();
        }
    }

    /**
     * Updates the status of an alert in the database based on the alert id
     *
     * @param alertId
     * @param alertStatus
     * @return
     */
    @PUT
    @Path("/{alertid}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateAlertStatus(@PathParam("alertid") long alertId, @QueryParam("status") String alertStatus) {
        LOG.entering(CLASS_NAME, "updateAlertStatus", "Set status=" + alertStatus + " for alert with alertId=" + alertId);
        // The ServiceResponse carries both the message and the status, so the HTTP status set on
        // the builder always matches the "status" inside the body.
        ServiceResponse response = new ServiceResponse();

        try {
            // The status string is checked before any database work, so a value with
            // non-alphanumeric characters never reaches the update.
            SIFSServicesUtil.validateToContainOnlyAlphaNumeric(alertStatus);
            int noOfRows = AlertDBService.updateAlertStatus(alertId, alertStatus);
            // Zero rows updated means no alert has that id, and this is reported as 204 NO_CONTENT
            // with an explanatory message rather than as an error. Any positive count is treated
            // as success.
            if (noOfRows == 0) {
                response.setMessage("Alert doesn't exists for given id: " + alertId + ". No rows updated in database.");
                response.setStatus(Response.Status.NO_CONTENT.getStatusCode());
            } else {
                response.setMessage("Success");
                response.setStatus(Response.Status.OK.getStatusCode());
            }

            return Response.status(response.getStatus()).type(MediaType.APPLICATION_JSON).
                    entity(response.getJSON().toString()).build();
        } catch (SQLException | SIException e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).
                    entity(e.toString()).build();
        }
    }

    /**
     * Updates the action alert status in the database
     *
     * @param alertId
     * @param jsonContent
     * @return
     */
    @PUT
    @Path("/action/{alertid}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateAlertActionStatus(@PathParam("alertid") long alertId, String jsonContent) {
        LOG.entering(CLASS_NAME, "updateAlertActionStatus", "Set action status for alert with alertId=" + alertId);
        ServiceResponse response = new ServiceResponse();

        try {
            JSONObject jsonObject = new JSONObject(jsonContent);

            // Both keys are required: getString throws JSONException when a key is missing or
            // null. The comments field may hold spaces and punctuation that the status field may
            // not, which is why the two values go through different validators.
            String alertActionStatus = jsonObject.getString("alertactionstatus");
            String alertActionComments = jsonObject.getString("alertactioncomments");

            SIFSServicesUtil.validateToContainOnlyAlphaNumeric(alertActionStatus);
            SIFSServicesUtil.validateNotToHaveSpecialCharacters(alertActionComments);

            // Status and comments are written together in one DAO call, so they are always updated
            // as a pair for this alert id.
            int noOfRows = AlertDBService.updateAlertActionStatus(alertId, alertActionStatus, alertActionComments);

            // The same row-count rule as updateAlertStatus applies: zero rows gives 204 with a
            // message, and anything else gives 200 "Success".
            if (noOfRows == 0) {
                response.setMessage("Alert doesn't exists for given id: " + alertId + ". No rows updated in database.");
                response.setStatus(Response.Status.NO_CONTENT.getStatusCode());
            } else {
                response.setMessage("Success");
                response.setStatus(Response.Status.OK.getStatusCode());
            }
            return Response.status(response.getStatus()).type(MediaType.APPLICATION_JSON).
                    entity(response.getJSON().toString()).build();
        } catch (SQLException | SIException e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).
                    entity(e.toString()).build();
        }
    }

    /**
     * Updates the tags of a communication entity in the database and in Solr
     * @param alertId
     * @param communicationid
     * @param jsonContent
     * @return
     */
    @PUT
    @Path("/{alertid}/commevidences/{communicationid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateCommunicationTags(@PathParam("alertid") long alertId, @PathParam("communicationid") String communicationid, String jsonContent) {

        LOG.entering(CLASS_NAME, "updateCommunicationTags", "Update tags for communicationid =" + communicationid);
        ServiceResponse response = new ServiceResponse();
        try {
            // The body must contain a "tags" array, because updateFeatureTags reads it with
            // getJSONArray. A missing array raises JSONException, which falls to the generic catch
            // below.
            JSONObject jsonObject = new JSONObject(jsonContent);
            //Persist updated feature tags to DB
            LOG.log(Level.FINE, "Starting DB Update for Communication Tags");
            // The database is written before Solr. If the Solr step then fails, the stored tags
            // stay updated and the client still gets a 500, so retrying the call repeats the same
            // database write harmlessly.
            updateFeatureTags(communicationid, jsonObject);
            //Persist updated feature tags to solr
            LOG.log(Level.FINE, "Starting Solr Update for Communication Tags");
            // "commid" is added only after the database update, so the stored feature JSON never
            // holds it, while the Solr payload carries it so Solr can identify the communication.
            jsonObject.put("commid", communicationid);
            String solrUpdationJSON = jsonObject.toString();
            LOG.log(Level.FINE, "JSON for tag updation:" + solrUpdationJSON);
            SIFSSolrUtil.updateCommTagsInSolr(solrUpdationJSON);
            return Response.status(response.getStatus()).type(MediaType.APPLICATION_JSON).
                    entity(response.getJSON().toString()).build();

        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Tag JSON provided is not a valid JSON for communicationid =" + communicationid);
            LOG.log(Level.SEVERE, e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).
                    entity(e.toString()).build();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            LOG.log(Level.SEVERE, "Tag updation in Solr failed for communicationid =" + communicationid);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).
                    entity(e.toString()).build();
        }

    }

    /**
     * Reads and then writes the stored feature JSON for one communication on a single connection,
     * which try-with-resources closes even when a step throws. The "tags" array in tagObject
     * replaces any stored tags entirely rather than being merged with them.
     */
    private void updateFeatureTags(String communicationId, JSONObject tagObject) throws SQLException, SIException {

        try (Connection connection = SIDB2Connection.getConnection()) {

            CommFeatures comm = CommDBService.getCommFeatures(connection, communicationId);

            // No stored row yet: a new record is inserted holding only {"tags":[...]}, with no
            // "features" key.
            if (comm == null) {
                LOG.log(Level.FINE, "Couldn't find the details for given input");
                JSONObject featureObject = new JSONObject();
                featureObject.put("tags", tagObject.getJSONArray("tags"));
                CommDBService.insertCommFeatures(connection, communicationId, featureObject.toString());
            } else {
                // The put on the loaded object has no effect on what is saved. Only the
                // updatedObject built below is written.
                JSONObject commjson = comm.getFeatures();
                commjson.put("tags", tagObject.getJSONArray("tags"));

                // The saved JSON is rebuilt from scratch with only "features", taken from storage,
                // and "tags", taken from the request. Example: stored
                // {"features":[f1],"tags":[a],"x":1} plus request tags [b] is saved as
                // {"features":[f1],"tags":[b]}, so any other stored key is dropped. When the
                // stored JSON has no features, optJSONArray returns null and the put leaves the
                // key out.
                JSONObject updatedObject = new JSONObject();
                updatedObject.put("features", commjson.optJSONArray("features"));
                updatedObject.put("tags", tagObject.getJSONArray("tags"));

                CommDBService.updateCommFeatures(connection, communicationId, updatedObject.toString());

            }

        }

    }

    /**
     * Updates the score of an alert in the database
     *
     * @param jsonContent
     * @return status
     */
    @POST
    @Path("/updateAlert")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateAlertScore(String jsonContent) {
        LOG.entering(CLASS_NAME, "updateAlert");
        ServiceResponse response = new ServiceResponse();
        try {

            JSONObject jsonObject = new JSONObject(jsonContent);
            // The body must have an "alert" object with "alertid", "alertscore" and "timestamp". A
            // missing key throws JSONException, which the outer catch turns into a 500.
            JSONObject alertJSONObject = jsonObject.getJSONObject("alert");
            long alertId = alertJSONObject.getLong("alertid");

            double alertScore = -1;
            Object alertScoreObj = null;
            alertScoreObj = alertJSONObject.get("alertscore");
            // The score is read as a raw Object and converted by SIUtil, so the request may send
            // it in whatever forms that helper accepts rather than only as a JSON number.
            alertScore = SIUtil.getScoreInDouble(alertScoreObj);
            LOG.log(Level.INFO, "Alert score " + alertScore);

            String dateString = alertJSONObject.getString("timestamp");
            Timestamp dateTime = null;
            // The timestamp is parsed in the JVM's default time zone. The pattern needs two-digit
            // month and day first, then a 24-hour time, as in "MM/dd/yyyy HH:mm:ss". Text that
            // does not match makes parse throw ParseException, which ends in a 500.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            dateTime = new Timestamp(dateFormat.parse(dateString).getTime());

            // -1 marks "not supplied" for both profit and partyId, and these sentinels are passed
            // to the DAO unchanged when the keys are absent.
            double profit = -1;
            if (alertJSONObject.has("profit")) {
                profit = alertJSONObject.getDouble("profit");
            }
            long partyId = -1;
            if (alertJSONObject.has("partyid")) {
                partyId = alertJSONObject.getLong("partyid");
            }

            // A missing "riskindicators" array gives an empty map, not null, so the DAO always
            // receives a map.
            HashMap<Long, Double> riScores = createRiskIndicatorsFromJSON(alertJSONObject);

            // This helper takes the whole request object, not alertJSONObject, because it looks up
            // "alert" itself.
            ArrayList<Evidence> evidences = createEvidenceFromJSON(jsonObject);
            boolean riUpdateStatus = false;
            if (alertJSONObject.has("UPDATE_RI_SCORES")) {
                // Only the string "true" turns this on. A JSON boolean true is read as a Boolean,
                // which is not equal to the String "true", so {"UPDATE_RI_SCORES": true} leaves
                // riUpdateStatus false.
                if (alertJSONObject.get("UPDATE_RI_SCORES").equals("true")) {
                    riUpdateStatus = true;
                }
            }
            // optString returns "" when "ticker" is absent, so the DAO gets an empty string here.
            // createAlert instead passes null for the same case.
            String ticker = alertJSONObject.optString("ticker");
            boolean status;
            // The connection is closed before Solr is contacted, so a slow Solr call never holds a
            // database connection.
            try (Connection connection = SIDB2Connection.getConnection()) {
                status = AlertDBService.updateAlertScore(connection, alertId,
                        alertScore, dateTime, profit, riScores, partyId, evidences, ticker, riUpdateStatus);
            }
            if (status) {
                try {
                    LOG.log(Level.FINE, "Starting Solr Update ");
                    // Solr receives the original request body, parsed again, not the objects built
                    // above. Any fields the DAO ignored still reach the Solr update.
                    JSONObject orgJSON = new JSONObject(jsonContent);
                    LOG.log(Level.FINE, orgJSON.toString());
                    SolrService solrService = new SolrService(SIJNDIManager.getValue("SOLR_PROXY_URL"));
                    solrService.updateAlertInSolr(orgJSON);
                } catch (Exception e) {
                    LOG.log(Level.SEVERE, "Indexing failed for alert " + e.getMessage(), e);
                }
            }
            // The HTTP result depends only on the boolean returned by the DAO, never on the
            // outcome of the Solr indexing.
            if (status) {
                response.setMessage("Alert " + alertId + " has been updated scuessfully ");
                response.setStatus(Response.Status.OK.getStatusCode());
            } else {
                response.setMessage("Alert Updation Failed for alert " + alertId);
                response.setStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
            }
            return Response.status(response.getStatus()).type(MediaType.APPLICATION_JSON).
                    entity(response.getJSON().toString()).build();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).
                    entity(e.toString()).build();
        }
    }

    /**
     * Using JSON content, creates an evidence in the database
     *
     * @param jsonContent
     * @return a JSON object which contains the status of the evidence creation
     */
    @POST
    @Path("/createEvidence")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    public Response createEvidence(String jsonContent) {

        LOG.entering(CLASS_NAME, "createEvidence", "Create evidence");
        ServiceResponse response = new ServiceResponse();

        LOG.log(Level.FINE, "Creating Evidence for : " + jsonContent);
        try {

            JSONObject jsonObject = new JSONObject(jsonContent);
            // Returns null only when a new evidence has a timestamp that cannot be parsed. It
            // returns an empty list when the alert has no "evidences" key.
            ArrayList<Evidence> evidences = createEvidenceFromJSON(jsonObject);

            // The null case is reported as a 500 with a fixed message. The parse error itself was
            // already logged inside the helper.
            if (evidences == null) {
                response.setMessage("Evidence Creation Failed");
                response.setStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
            } else {
                ArrayList<Long> evidenceIds;
                try (Connection connection = SIDB2Connection.getConnection()) {
                    // The connection stays open only for the insert. The returned ids are used
                    // after it closes.
                    evidenceIds = AlertDBService.createRiskEvidences(connection, evidences);
                }

                // An empty id list means nothing was stored, which is reported as 500. Example:
                // two new evidences inserted give ids [11, 12] and the message
                // {"evidences":[{"evidenceid":11},{"evidenceid":12}]}.
                if (evidenceIds.size() > 0) {
                    JSONObject evidenceResponse = new JSONObject();
                    JSONArray eArray = new JSONArray();
                    for (int k = 0; k < evidenceIds.size(); k++) {
                        JSONObject j = new JSONObject();
                        j.put("evidenceid", evidenceIds.get(k));
                        eArray.put(j);
                    }
                    evidenceResponse.put("evidences", eArray);
                    LOG.log(Level.FINE, "Created " + Integer.toString(evidenceIds.size()) + " evidences");
                    // The id list is put into the message as a JSON string, so clients must parse
                    // the message field again to read the ids.
                    response.setMessage(evidenceResponse.toString());
                    response.setStatus(Response.Status.OK.getStatusCode());
                    try {
                        // Solr is updated with the Evidence objects built from the request, after
                        // the database insert. A failure here is logged and the 200 still stands.
                        SIFSSolrUtil.updateCommEvidencesInSolr(evidences);
                    } catch (Exception e) {
                        LOG.log(Level.SEVERE, "Evidence Ids updation in Solr failed.", e);
                    }
                } else {
                    response.setMessage("Evidence creation failed");
                    response.setStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                }
            }
            return Response.status(response.getStatus()).type(MediaType.APPLICATION_JSON).
                    entity(response.getJSON().toString()).build();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).
                    entity(e.toString()).build();
        }
    }

    /**
     * Using JSON Content, creates an alert in the database
     *
     * @param jsonContent
     * @return a JSON object which contains the status of the alert creation
     */
    @POST
    @Path("/createAlert")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    public Response createAlert(String jsonContent) {

        LOG.entering(CLASS_NAME, "createAlert", "Create alert");
        ServiceResponse response = new ServiceResponse();
        LOG.log(Level.FINE, "Creating Alert for : " + jsonContent);
        try {
            JSONObject jsonObject = new JSONObject(jsonContent);
            JSONObject alertJSONObject = jsonObject.getJSONObject("alert");

            // The alert creation time is the current time, not the timestamp sent in the request
            Timestamp creationDateTime = new Timestamp(Calendar.getInstance().getTimeInMillis());

            // The body must hold "alert" with alertid, modelid, type, source, alertscore,
            // startdate, enddate, timestamp and an "involvedparties" array. A missing key throws,
            // and the outer catch returns a 500.
            Alert alert = createAlertFromJSON(jsonObject);
            alert.setAlertCreationTimestamp(creationDateTime);

            ArrayList<Party> involvedParties = createPartyListFromJSON(alertJSONObject);
            ArrayList<Evidence> evidences = createEvidenceFromJSON(jsonObject);

            HashMap<Long, Double> riList = createRiskIndicatorsFromJSON(alertJSONObject);
            // Passing null as the default makes a missing ticker reach the DAO as null rather than
            // "".
            String ticker = alertJSONObject.optString("ticker", null);
            boolean status;
            try (Connection connection = SIDB2Connection.getConnection()) {
                // Alert, parties, ticker, evidences and risk indicator scores are handed to one
                // DAO call on one connection. The later Solr and case manager steps run only if it
                // returns true.
                status = AlertDBService.createAlert(connection, alert, involvedParties, ticker, evidences,
                        riList);
            }
            if (status) {
                // Starts empty so that a failure anywhere in the Solr block leaves it empty, which
                // skips the case manager step below.
                String solrMessage = "";
                try {
                    LOG.log(Level.FINE, "Starting createAlert in Solr ");
                    SimpleDateFormat sdfSolr = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                    // The Solr copy formats the creation time as UTC wall-clock time. Example: on
                    // a JVM at UTC+2, a creation time of 14:00 local is sent as 12:00:00 in the
                    // "MM/dd/yyyy HH:mm:ss" text.
                    sdfSolr.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String alertCreationDateTimeForSolr = sdfSolr.format(creationDateTime);

                    // The request's own timestamp in the JSON is overwritten, so Solr indexes the
                    // same creation instant that was stored in the database, not the client's
                    // value.
                    alertJSONObject.put("timestamp", alertCreationDateTimeForSolr);
                    jsonObject.put("alert", alertJSONObject);
                    String jsonContentForSolr = jsonObject.toString();

                    // The message is built before indexing and is kept even if indexing then
                    // throws, so the case manager can still receive it when only the Solr call
                    // failed.
                    solrMessage = createSolrMessage(jsonContentForSolr);
                    performSolrIndexing(solrMessage);
                    LOG.log(Level.FINE, "Alert creation in Solr completed");
                } catch (Exception e) {
                    LOG.log(Level.SEVERE, "Indexing failed for alert " + e.getMessage(), e);
                }
                // The case manager is called only when a Solr message was built. A failure while
                // building it, such as a database error in the ticker or name lookup, leaves the
                // string empty and skips case registration.
                if (solrMessage != null && solrMessage.length() > 0) {
                    //Formats and Sends to case Manager
                    try {
                        LOG.log(Level.FINE, "Alert pushing to Case Manager started.");
                        String caseMessageJSON = SIFSCaseManagerUtil.createCaseManagerJSON(solrMessage);
                        // A separate connection is opened for case registration, because the one
                        // used for creation was closed after the insert.
                        try (Connection connection = SIDB2Connection.getConnection()) {
                            SIFSCaseManagerUtil.registerCase(connection, caseMessageJSON);
                        }
                        LOG.log(Level.FINE, "Alert pushing to Case Manager completed.");
                    } catch (Exception e) {
                        LOG.log(Level.SEVERE, "Error while invoking CaseManager Service " + e.getMessage(), e);
                    }
                }
            }
            // As in updateAlertScore, only the database result decides the response. The Solr and
            // case manager outcomes appear in the logs alone.
            if (status) {
                response.setMessage("Alert Created");
                response.setStatus(Response.Status.OK.getStatusCode());
            } else {
                response.setMessage("Alert Creation Failed.Please check the server logs for more details");
                response.setStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
            }
            return Response.status(response.getStatus()).type(MediaType.APPLICATION_JSON).
                    entity(response.getJSON().toString()).build();

        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Error in alert creation" + e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).
                    entity(e.toString() + " alert creation failed").build();
        }

    }

    /**
     * Builds a map from risk indicator id to score out of the optional "riskindicators" array.
     * With a duplicate id, the later entry overwrites the earlier score in the HashMap. Example:
     * [{id 5, 0.3}, {id 5, 0.8}] becomes {5=0.8}. Each array element must be a JSON object, or the
     * cast throws ClassCastException.
     */
    private static HashMap<Long, Double> createRiskIndicatorsFromJSON(JSONObject alertJSONObject) {
        LOG.log(Level.FINE, "Risk Indicator JSON " + alertJSONObject.toString());
        HashMap<Long, Double> riskIndicators = new HashMap<>();
        JSONObject jsonobject = null;
        JSONArray riList = alertJSONObject.optJSONArray("riskindicators");
        if (riList != null) {
            Object riskScoreObj = null;
            for (int i = 0; i < riList.length(); i++) {
                jsonobject = (JSONObject) riList.get(i);
                riskScoreObj = jsonobject.get("riskscore");
                riskIndicators.put(jsonobject.getLong("riskindicatorid"), SIUtil.getScoreInDouble(riskScoreObj));
            }
        }
        return riskIndicators;
    }

    /**
     * "involvedparties" is required and getJSONArray throws when it is missing. Each element gives
     * one Party in the array's order. partyid is set only when present, and a missing role
     * defaults to "PARTICIPANT", so the list always has one entry per element.
     */
    private static ArrayList<Party> createPartyListFromJSON(JSONObject alertJSONObject) {
        JSONObject jsonobject = null;
        JSONArray parties = alertJSONObject.getJSONArray("involvedparties");
        ArrayList<Party> involvedParties = new ArrayList<>();

        for (int i = 0; i < parties.length(); i++) {
            jsonobject = (JSONObject) parties.get(i);
            Party p = new Party();
            if (jsonobject.has("partyid")) {
                p.setPartyId(jsonobject.getLong("partyid"));
            }
            if (jsonobject.has("role")) {
                p.setPartyJobRole(jsonobject.getString("role"));
            }
            else {
                p.setPartyJobRole("PARTICIPANT");
            }
            involvedParties.add(p);
        }
        return involvedParties;
    }

    /**
     * The parameter is the whole request. The "alert" object is read from it and must exist, or
     * the cast fails. Entries with an evidence id refer to evidence that already exists and carry
     * only that id. Other entries become new evidences with id -1 and their full fields.
     */
    private static ArrayList<Evidence> createEvidenceFromJSON(JSONObject alertJSONObject_org) {

        JSONObject alertJSONObject = (JSONObject) alertJSONObject_org.get("alert");
        // opt returns null for a missing key, so an alert without "evidences" yields an empty
        // list, which callers treat as "no evidences" rather than as failure.
        if (alertJSONObject.opt("evidences") == null) {
            return new ArrayList<>();
        }

        JSONObject jsonobject = null;

        JSONArray evidences = alertJSONObject.getJSONArray("evidences");
        ArrayList<Evidence> evidencesList = new ArrayList<>();
        SimpleDateFormat dateFormat;
        Timestamp timestamp;
        for (int i = 0; i < evidences.length(); i++) {
            jsonobject = (JSONObject) evidences.get(i);
            Evidence evidence = new Evidence();
            if (jsonobject.has("evidenceid") && jsonobject.get("evidenceid") != null) {
                evidence.setEvidenceId(jsonobject.getLong("evidenceid"));
                evidencesList.add(evidence);
            } else {
                // -1 marks the evidence as not yet stored. For these entries "type", "riskscore",
                // "description", "riskindicatorid", "timestamp" and "involvedparties" are
                // required, while "side" and "riskModelLookupCode" default to "" through
                // optString.
                evidence.setEvidenceId(-1L);
                evidence.setEvidenceType(jsonobject.getString("type"));
                evidence.setTradeSide(jsonobject.optString("side"));
                evidence.setModelLookupCode(jsonobject.optString("riskModelLookupCode"));
                Object riskScoreObj = jsonobject.get("riskscore");
                double riskScore = SIUtil.getScoreInDouble(riskScoreObj);
                evidence.setRiskScore(riskScore);
                evidence.setDescription(jsonobject.getString("description"));
                evidence.setRiskIndicatorId(jsonobject.getLong("riskindicatorid"));
                if (jsonobject.has("commid")) {
                    evidence.setCommunicationId(jsonobject.getString("commid"));
                }
                // A new formatter is made for each evidence. The pattern is the same "MM/dd/yyyy
                // HH:mm:ss" used for alerts, in the JVM's default time zone.
                dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

                try {
                    timestamp = new Timestamp(dateFormat.parse(jsonobject.getString("timestamp")).getTime());
                    evidence.setTimestamp(timestamp);
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "Error in evidence timestamp format. Expected format MM/dd/yyyy HH:mm:ss");
                    // One bad timestamp discards the whole list, including evidences already
                    // parsed, and the caller gets null instead of a partial list.
                    return null;
                }
                // The same party parser is reused on the evidence object, so each new evidence
                // needs its own "involvedparties" array, with roles defaulting to "PARTICIPANT".
                evidence.setInvolvedParties(createPartyListFromJSON(jsonobject));
                ArrayList<String> tickers = new ArrayList<String>();
                String tickerJSON = null;
                if (jsonobject.has("tickers")) {
                    tickerJSON = jsonobject.getString("tickers");
                }
                if (tickerJSON != null) {
                    LOG.log(Level.FINE, tickerJSON + " tickerjson");
                    // "tickers" is one comma-separated string, not a JSON array. StringTokenizer
                    // skips empty tokens and does not trim. Example: "IBM,,AAPL" gives [IBM,
                    // AAPL], and "IBM, AAPL" gives [IBM, " AAPL"].
                    StringTokenizer stk = new StringTokenizer(tickerJSON, ",");
                    while (stk.hasMoreTokens()) {
                        String ticker = stk.nextToken();
                        LOG.log(Level.FINE, "TICKER " + ticker);
                        tickers.add(ticker);
                    }
                    // setTickers is called only when the key was present. Evidences without
                    // "tickers" keep whatever default Evidence has.
                    evidence.setTickers(tickers);
                }
                evidencesList.add(evidence);
            }
        }
        LOG.log(Level.FINE, "EVIDENCEs LIST SIZE " + evidencesList.size());
        return evidencesList;
    }

    /**
     * Uses JSON content to create an Alert object
     * @param jsonObject
     * @return An Alert Object
     * @throws IOException
     * @throws ParseException
     */
    public static Alert createAlertFromJSON(JSONObject jsonObject) throws IOException, ParseException {
        LOG.entering(CLASS_NAME, "createAlertFromJSON");
        JSONObject alertJSONObject = (JSONObject) jsonObject.get("alert");

        long alertId = alertJSONObject.getLong("alertid");
        long riskModelId = alertJSONObject.getLong("modelid");
        String alertType = alertJSONObject.getString("type");
        String alertSource = alertJSONObject.getString("source");
        String alertStatus = "New";
        Object alertScoreObj = alertJSONObject.get("alertscore");
        double alertScore = SIUtil.getScoreInDouble(alertScoreObj);
        // Start and end dates go through SIDBUtil.parseToDate, so their expected format is the one
        // that helper parses, which may differ from the timestamp pattern below.
        Date alertStartDate = SIDBUtil.parseToDate(alertJSONObject.getString("startdate"));
        Date alertEndDate = SIDBUtil.parseToDate(alertJSONObject.getString("enddate"));

        Alert alert = new Alert();
        alert.setAlertId(alertId);
        alert.setAlertType(alertType);
        alert.setAlertSource(alertSource);
        alert.setAlertStatus("New");
        alert.setAlertScore(alertScore);
        alert.setAlertStartDate(alertStartDate);
        alert.setAlertEndDate(alertEndDate);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        Timestamp timestamp = new Timestamp(dateFormat.parse(alertJSONObject.getString("timestamp")).getTime());
        alert.setAlertCreationTimestamp(timestamp);
        alert.setRiskModelId(riskModelId);
        return alert;
    }

    /**
     * Builds the alert JSON sent to Solr and the case manager: it adds "assetclass" looked up from
     * the first ticker, replaces "involvedparties" with a name-enriched form, and forces "status"
     * to "New". Other keys from the input, including the UTC timestamp set by createAlert, pass
     * through unchanged.
     */
    private static String createSolrMessage(String jsonContent) throws Exception {

        JSONObject jsonObject = new JSONObject(jsonContent);
        JSONObject alertJSONObject = (JSONObject) jsonObject.get("alert");
        // This re-runs the alert field checks on the Solr copy, so a required key missing here
        // throws before any database lookup.
        createAlertFromJSON(jsonObject);
        //ticker and Asset class modification
        String tickerList = null;
        if (alertJSONObject.has("ticker")) {
            tickerList = alertJSONObject.getString("ticker");
        }
        String ticker = "";
        String assetClass = "";
        if (tickerList != null) {
            // Only the first ticker sets the asset class. Example: "IBM,AAPL" gives "IBM", and
            // "IBM" gives "IBM". The test is > 0, so a list starting with a comma, such as ",IBM",
            // is used whole as the ticker.
            if (tickerList.indexOf(',') > 0) {
                ticker = tickerList.substring(0, tickerList.indexOf(','));
            } else {
                ticker = tickerList;
            }
            try (Connection connection = SIDB2Connection.getConnection()) {
                assetClass = AlertDBService.getAssetClass(connection, ticker);
            }
        }
        // "assetclass" is always present in the Solr JSON. It is "" when the alert has no "ticker"
        // key.
        alertJSONObject.put("assetclass", assetClass);
        ArrayList<Party> involvedParties = createPartyListFromJSON(alertJSONObject);
        Party p = null;
        String idList = "";
        // The loop stops one short of the end, and the last id is appended after it, so the ids
        // are joined with no trailing comma. Example: parties 101, 102, 103 give "101,102,103". At
        // least one involved party is needed, because the line after the loop reads the last
        // element.
        for (int i = 0; i < involvedParties.size() - 1; i++) {
            p = involvedParties.get(i);
            idList = idList + p.getPartyId() + ",";
        }
        idList = idList + involvedParties.get(involvedParties.size() - 1).getPartyId();

        HashMap<Long, String> partyNames;
        try (Connection connection = SIDB2Connection.getConnection()) {
            // One query fetches all names at once, keyed by party id, instead of one query per
            // party.
            partyNames = PartyDBService.getPartyNames(connection, idList);
        }
        ArrayList<Party> involvedPartiesWithNames = new ArrayList<>();
        for (int i = 0; i < involvedParties.size(); i++) {
            Party tempParty = new Party();
            tempParty = involvedParties.get(i);
            LOG.log(Level.FINE, partyNames.get(tempParty.getPartyId()));
            // Each party's first-name field is filled with the name looked up by id. An id with no
            // match gets null there.
            tempParty.setPartyFirstName(partyNames.get(tempParty.getPartyId()));
            involvedPartiesWithNames.add(tempParty);
        }
        // The Party objects here are the same instances as in involvedParties. Only their first
        // names were added before they are rendered in Solr form.
        alertJSONObject.put("involvedparties", Party.getInvolvedPartyJSONForSolr(involvedPartiesWithNames));
        alertJSONObject.put("status", "New");

        JSONObject solrJSON = new JSONObject();
        solrJSON.put("alert", alertJSONObject);
        return solrJSON.toString();
    }

    /**
     * Indexing Alert JSON in SOLR
     *
     * @param solrJSON
     * @return
     * @throws Exception
     */
    private static boolean performSolrIndexing(String solrJSON) throws Exception {
        LOG.log(Level.FINE, "Solr json " + solrJSON);
        JSONObject jsonobject = new JSONObject(solrJSON);
        // The Solr proxy address is read from JNDI on every call, so a changed value takes effect
        // on the next alert without a restart.
        SolrService solrService = new SolrService(SIJNDIManager.getValue("SOLR_PROXY_URL"));
        solrService.createAlertInSolr(jsonobject);
        return true;
    }

    /**
     * Fetches all the risk indicators from the Risk Model Service
     * and returns them as a JSON object
     *
     * @param request
     * @return a JSON object which contains Risk Indicator data
     */
    @GET
    @Path("/getallriskentitymaster")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllRiskEntityMaster(@Context HttpServletRequest request) {
        LOG.entering(CLASS_NAME, "getAllRiskEntityMaster");
        try {
            // RMSService fetches the master list using the incoming request. Only a null result is
            // treated as "not found". An empty list gives {"riskindicatorid":[]}.
            List<RiskIndicatorMaster> riskIndicatorMasterObjectList = RMSService.getAllRIMaster(request);
            JSONObject responseObject = new JSONObject();
            if (riskIndicatorMasterObjectList == null) {
                LOG.log(Level.FINE, "Couldn't find the risk indicator details");
                // In the not-found case "riskindicatorid" holds a message string instead of an
                // array, so clients must check the value's type before iterating. The status is
                // still 200.
                responseObject.put("riskindicatorid", "Couldn't find the risk indicator details");
            } else {
                RiskIndicatorMaster riskIndicatorMasterObject;
                JSONArray riskIndicatorsJsonArray = new JSONArray();
                for (int count = 0; count < riskIndicatorMasterObjectList.size(); count++) {
                    riskIndicatorMasterObject = riskIndicatorMasterObjectList.get(count);
                    riskIndicatorsJsonArray.put(riskIndicatorMasterObject.getJSON());
                }
                responseObject.put("riskindicatorid", riskIndicatorsJsonArray);
            }
            LOG.log(Level.FINE, "Response for getAllRiskEntityMaster: " + responseObject);
            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON).entity(responseObject.toString()).build();
        } catch (ParseException e) {
            LOG.log(Level.SEVERE, "Error in get all edits of a communication", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).entity(e.toString()).build();
        }
    }

}
