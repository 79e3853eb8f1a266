/*
 * Exposes four PUT endpoints under /slm. Each measures one usage figure and passes it to
 * SLMTagUtil, together with a reporting window that ends now, to be logged as a license metric
 * tag. Complaints uses the count of distinct active parties with complaints and a 30-day window.
 * Ecomm and trade both use the count of all active parties and a 1-day window. Voice totals call
 * durations found in Solr over 30 days. On success each endpoint returns the status and JSON of a
 * new ServiceResponse; for the exceptions it catches it returns HTTP 500 with the exception text.
 */
package com.ibm.sifs.services.slmtags.resource;

import com.ibm.license.metric.MetricPersistenceException;
import com.ibm.sifs.services.common.util.SIDBUtil;
import com.ibm.sifs.services.common.util.SIException;
import com.ibm.sifs.services.common.util.SIJNDIManager;
import com.ibm.sifs.services.common.util.SIUtil;
import com.ibm.sifs.services.common.util.ServiceResponse;
import com.ibm.sifs.services.slmtags.dao.SLMTagDBServices;
import com.ibm.sifs.services.slmtags.util.SLMTagUtil;
import com.ibm.sifs.solr.util.SIFSSolrUtil;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

@Path("/slm")
public class SLMTagGeneratorServices {

	private static final String CLASS_NAME = SLMTagGeneratorServices.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);

	/**
	 * This service generates the SLM tag for Complaints by fetching the unique
	 * party count
	 * 
	 * @return Response
	 */
	@PUT
	@Path("/complaints")
	@Produces(MediaType.APPLICATION_JSON)
	public Response generateSLMTagForComplaints() {
		LOG.entering(CLASS_NAME, "generateSLMTagForComplaints", "Generate SLM Tag For Complaints.");
		ServiceResponse response = new ServiceResponse();
		try {
			Date endTimestamp = Calendar.getInstance().getTime();
			// A negative shift moves the start 30 days back. getComplaintPartyCount builds its own
			// date range and does not receive these two values.
			Date startTimestamp = SLMTagUtil.getFromDate(endTimestamp, -30);
			long partyCount = SLMTagDBServices.getComplaintPartyCount();
			SLMTagUtil.generateSLMForComplaints(partyCount, startTimestamp, endTimestamp);
			// The reply holds only a new ServiceResponse's status and JSON; the party count is not
			// part of it.
			return Response.status(response.getStatus()).type(MediaType.APPLICATION_JSON)
					.entity((response.getJSON()).toString()).build();

		} catch (SQLException | MetricPersistenceException | SIException e) {
			e.printStackTrace();
			// Any of the three caught exceptions gives a 500 whose body is the exception's
			// toString; if the failure came before the SLMTagUtil call, no tag is logged.
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON)
					.entity(e.toString()).build();
		}
	}

	/**
	 * This service generates the SLM tag for Ecomm by fetching the unique party
	 * count
	 * 
	 * @return Response
	 */
	@PUT
	@Path("/ecomm")
	@Produces(MediaType.APPLICATION_JSON)
	public Response generateSLMTagForEcomm() {
		LOG.entering(CLASS_NAME, "generateSLMTagForEcomm", "Generate SLM Tag For Ecomm.");
		ServiceResponse response = new ServiceResponse();
		try {
			Date endTimestamp = Calendar.getInstance().getTime();
			// getPartyCount counts every active party regardless of date, so this one-day window
			// only labels the metric.
			Date startTimestamp = SLMTagUtil.getFromDate(endTimestamp, -1);
			// When no row comes back, the -1 returned here is passed on unchanged as the metric
			// value.
			long partyCount = SLMTagDBServices.getPartyCount();
			SLMTagUtil.generateSLMForEcomm(partyCount, startTimestamp, endTimestamp);
			return Response.status(response.getStatus()).type(MediaType.APPLICATION_JSON)
					.entity((response.getJSON()).toString()).build();

		} catch (SQLException | MetricPersistenceException | SIException e) {
			e.printStackTrace();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON)
					.entity(e.toString()).build();
		}
	}

	/**
	 * This service generates the SLM tag for Trade by fetching the unique party
	 * count
	 * 
	 * @return Response
	 */
	@PUT
	@Path("/trade")
	@Produces(MediaType.APPLICATION_JSON)
	public Response generateSLMTagForTrade() {
		LOG.entering(CLASS_NAME, "generateSLMTagForTrade", "Generate SLM Tag For Trade.");
		ServiceResponse response = new ServiceResponse();
		try {
			Date endTimestamp = Calendar.getInstance().getTime();
			// The steps match ecomm; only the product identity chosen inside generateSLMForTrade
			// differs.
			Date startTimestamp = SLMTagUtil.getFromDate(endTimestamp, -1);
			long partyCount = SLMTagDBServices.getPartyCount();
			SLMTagUtil.generateSLMForTrade(partyCount, startTimestamp, endTimestamp);
			return Response.status(response.getStatus()).type(MediaType.APPLICATION_JSON)
					.entity((response.getJSON()).toString()).build();

		} catch (SQLException | MetricPersistenceException | SIException e) {
			e.printStackTrace();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON)
					.entity(e.toString()).build();
		}
	}

	/**
	 * This service generates the SLM tag for Voice by fetching the total voice
	 * time in seconds
	 * 
	 * @return Response
	 */
	@SuppressWarnings("unchecked")
	@PUT
	@Path("/voice")
	@Produces(MediaType.APPLICATION_JSON)
	public Response generateSLMTagForVoice() {
		LOG.entering(CLASS_NAME, "generateSLMTagForVoice", "Generate SLM Tag For Voice.");
		ServiceResponse response = new ServiceResponse();
		try {
			Date endTimestamp = Calendar.getInstance().getTime();
			Date startTimestamp = SLMTagUtil.getFromDate(endTimestamp, -30);
			// The window bounds become Timestamps so SIUtil can format them as Solr range limits.
			Timestamp startTime = new java.sql.Timestamp(startTimestamp.getTime());
			Timestamp endTime = new java.sql.Timestamp(endTimestamp.getTime());

			long voiceTotalTimeInMili = 0;

			// Matches voice communications whose start time falls in the window and returns only
			// the id, start and end fields. The row limit of 10000000 lets all matches arrive in
			// one response instead of Solr's small default page.
			String solrSearchString = "wt=json&rows=10000000&fl=commid,commstarttime,commendtime&q=doctype:comm"
					+ " AND commchannel:" + "voice" + " AND commstarttime:" + "["
					+ SIUtil.formatTimestampToSolrTimestamp(startTime) + " TO "
					+ SIUtil.formatTimestampToSolrTimestamp(endTime) + "]";

			JSONObject solrResponse = SIFSSolrUtil
					.searchInSolr(SIJNDIManager.getValue("SOLR_SERVER_URL").trim(), solrSearchString);
			// With no Solr response the total stays 0, and a zero metric is still logged.
			if (solrResponse != null) {
				JSONObject jsonObj = solrResponse.getJSONObject("response");
				JSONArray docs = jsonObj.getJSONArray("docs");

				if (docs != null && docs.length() > 0) {
					for (int i = 0; i < docs.length(); i++) {

						JSONObject commJSON = (JSONObject) docs.get(i);
						Timestamp voiceStartTime = SIDBUtil.parseToSolrTimestamp((String) commJSON.get("commstarttime"));
						Timestamp voiceEndTime = SIDBUtil.parseToSolrTimestamp((String) commJSON.get("commendtime"));
						// Per-call duration in milliseconds; for example, a start of 10:00:00 and
						// an end of 10:01:30 give 90000.
						long voiceTimeInMili = voiceEndTime.getTime() - voiceStartTime.getTime();
						voiceTotalTimeInMili += voiceTimeInMili; // Total duration of all calls in milliseconds

					}
				}
			}

			// Integer division truncates to whole seconds, matching the TOTAL_VOICE_SECONDS sub
			// type; a total of 90500 ms gives 90.
			long voiceHours = voiceTotalTimeInMili / 1000;

			SLMTagUtil.generateSLMForVoice(voiceHours, startTimestamp, endTimestamp);
			return Response.status(response.getStatus()).type(MediaType.APPLICATION_JSON)
					.entity((response.getJSON()).toString()).build();

		} catch (MetricPersistenceException | ParseException e) {
			e.printStackTrace();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON)
					.entity(e.toString()).build();
		}
	}
}
