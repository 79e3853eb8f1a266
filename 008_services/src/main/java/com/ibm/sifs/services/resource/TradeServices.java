/*
 * Builds the trade chart and trade report JSON for a single alert by combining several
 * TradeDBService queries on one connection. Each handler first decides whether the alert is
 * off-market and, from that, picks different DAO calls and different JSON renderings of the same
 * types. When the first query finds nothing, the answer is {} with status 200. SQLException,
 * SIException and ParseException become a 500 whose body is the exception's toString; other
 * runtime exceptions are not caught here.
 */
package com.ibm.sifs.services.resource;

import com.ibm.sifs.services.common.util.SIDB2Connection;
import com.ibm.sifs.services.common.util.SIException;
import com.ibm.sifs.services.dao.TradeDBService;
import com.ibm.sifs.services.pojo.AlertDetail;
import com.ibm.sifs.services.pojo.MarketData;
import com.ibm.sifs.services.pojo.TradeEvidence;
import com.ibm.sifs.services.pojo.TraderDetail;
import com.ibm.sifs.services.pojo.TraderHistory;
import com.ibm.sifs.services.pojo.TransactionDetail;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * All trade related services
 */
@Path("tradeservice")
public class TradeServices {

	// Logging framework
	private static final String CLASS_NAME = TradeServices.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);


	/**
	 * Fetches Trade chart details for alert id
	 * @param alertId the ID of the alert
	 * @return
	 */
	@GET
	@Path("/tradechart/{alertid}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTradeChartService(@PathParam(value = "alertid") long alertId) {

		LOG.entering(CLASS_NAME, "getTradePlotService","Get Trade Plot details for alertid=" + alertId);

		try (Connection connection = SIDB2Connection.getConnection()) {
			String response = null;
			JSONObject responseObject = new JSONObject();
			// The alert JSON is read for three keys: alerttype, alertstarttime and alertendtime;
			// getString throws JSONException if one is missing, which is not caught here.
			JSONObject alertDetails = TradeDBService.getAlertRiskEvidenceDetails(connection, alertId);

			boolean offMarketAlert=false;
			Timestamp alertStartTime = null;
			Timestamp alertEndTime = null;
			
			// A missing alert is handled as off-market, so no time window is needed and the market
			// data lookup uses only the alert id.
			if (alertDetails == null) {
				// No alert details found. Treat it as an off-market alert
				offMarketAlert=true;
				LOG.log(Level.FINE,"Couldn't find the details for given input");
			} else {
				// The comparison is exact and case-sensitive, so only the text Off-Market selects
				// the off-market path.
				if(alertDetails.getString("alerttype").equals("Off-Market")) {
					offMarketAlert=true;
				}
				else
				{
					// Both times must match yyyy-MM-dd HH:mm:ss.SSS, or parse throws
					// ParseException and the request ends in a 500.
					DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"); 
					Date date = formatter.parse(alertDetails.getString("alertstarttime"));
					Date date2 = formatter.parse(alertDetails.getString("alertendtime"));

					// Start and end timestamps bound the market data query in the non-off-market
					// branch.
					alertStartTime = new java.sql.Timestamp(date.getTime());

					alertStartTime.setTime(alertStartTime.getTime() );

					alertEndTime = new java.sql.Timestamp(date2.getTime());

					alertEndTime.setTime(alertEndTime.getTime());

				}			}

			// Trade evidence gates everything after it: if the list is null or empty, no market
			// data is queried and the body is {}.
			List<TradeEvidence> teList = TradeDBService.getTradeEvidences2(connection, alertId);
			if(teList != null && !teList.isEmpty()){
				JSONArray teJSONArray = new JSONArray();

				// Off-market alerts use the plain evidence JSON; others use the chart-specific
				// rendering of the same TradeEvidence.
				if(offMarketAlert) {
					for (TradeEvidence te : teList) {
						teJSONArray.put(te.getJSON());
					}						
				} 
				else
				{
					for (TradeEvidence te : teList) {
						teJSONArray.put(te.getNonOffMarketTradeChartJSON());
					}						
				}
				responseObject.put("tradeevidence", teJSONArray);


				// Two parallel arrays: each MarketData adds one element to both at the same index,
				// one general and one price-only.
				JSONArray mdJSONArray = new JSONArray();
				JSONArray mdpJSONArray = new JSONArray();
				if(offMarketAlert) {
					List<MarketData> mdList = TradeDBService.getMarketData(connection, alertId);
					if (mdList != null && !mdList.isEmpty()) {
						for (MarketData md : mdList) {
							mdJSONArray.put(md.getMarketDataJSON());
							mdpJSONArray.put(md.getMarketDataPriceJSON());
						}
					}
					else {
						LOG.log(Level.FINE,"Couldn't find the details for given input");
					}		
				}
				else
				{
					// The window set above limits market data to the alert's start and end times.
					List<MarketData> mdList = TradeDBService.getNonOffMarketData(connection, alertId, alertStartTime, alertEndTime);
					if (mdList != null && !mdList.isEmpty()) {
						for (MarketData md : mdList) {
							mdJSONArray.put(md.getMarketDataJSON());
							mdpJSONArray.put(md.getMarketDataPriceJSON());
						}
					}	
					else {
						LOG.log(Level.FINE,"Couldn't find the details for given input");
					}	
				}
				// Both market data keys are written even when their arrays are empty, as long as
				// trade evidence exists.
				responseObject.put("marketdata", mdJSONArray);
				responseObject.put("marketdata-price", mdpJSONArray);
			}
			else {
				LOG.log(Level.FINE,"Couldn't find the details for given input");
			}

			response = responseObject.toString();

			LOG.log(Level.FINE,"Response for getTradeChartService: " + response);

			return Response.status(Response.Status.OK)
					.type(MediaType.APPLICATION_JSON)
					.entity(response).build();
		} catch (SQLException | SIException | ParseException e) {
			LOG.log(Level.SEVERE, "Error in getTradeChartService", e);

			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.type(MediaType.APPLICATION_JSON)
					.entity(e.toString()).build();
		}


	}



	/**
	 * Fetches Trade report details for alert id
	 * @param alertId the ID of the alert
	 * @return
	 */

	@GET
	@Path("/tradereport/{alertid}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTradeReportService(@PathParam(value = "alertid") long alertId) {

		LOG.entering(CLASS_NAME, "getTradeReportService","Get Trade Report details for alertid=" + alertId);

		try (Connection connection = SIDB2Connection.getConnection()) {

			String response = null;
			JSONObject responseObject = new JSONObject();
			// Trader details gate the report: with none, no other query runs and the body is {}.
			List<TraderDetail> tdList = TradeDBService.getTraderDetails(connection, alertId);

			if (tdList != null && !tdList.isEmpty()) {
				JSONObject tdJSONObject = new JSONObject();
				JSONArray tdJSONArray = new JSONArray();
				for (TraderDetail td : tdList) {
					tdJSONArray.put(td.getJSON());
				}
				tdJSONObject.put("traderDetails", tdJSONArray);

				List<AlertDetail> adList = TradeDBService.getAlertDetails(connection, alertId);
				// Turns true if any alert detail has type Off-Market; with no alert details it
				// stays false and the alertDetails key is left out.
				boolean offMarketAlert=false;

				JSONArray adJSONArray = new JSONArray();
				if (adList != null && !adList.isEmpty()) {

					for (AlertDetail ad : adList) {
						adJSONArray.put(ad.getJSON());
						if(ad.getAlertType().equals("Off-Market")) {
							offMarketAlert=true;
						}
					}
					tdJSONObject.put("alertDetails", adJSONArray);
				}
				else
				{
					LOG.log(Level.FINE,"Couldn't find the details for given input");
				}

				// The choice decides which DAO call fills transactionDetails.
				if(offMarketAlert) {

					// Off-market alerts list transaction records; each is rendered by its own
					// getJSON.
					List<TransactionDetail> tdetailList = TradeDBService.getTransactionDetails(connection, alertId);
					JSONArray tdetailJSONArray = new JSONArray();

					if (tdetailList != null && !tdetailList.isEmpty()) {
						for (TransactionDetail td : tdetailList) {
							tdetailJSONArray.put(td.getJSON());
						}
						tdJSONObject.put("transactionDetails", tdetailJSONArray);
					}
					else
					{
						LOG.log(Level.FINE,"Couldn't find the details for given input");
					}

				}
				else
				{
					// Other alerts fill the same transactionDetails key from trade evidence in
					// report shape, so a client reads one key either way.
					List<TradeEvidence> tdetailList = TradeDBService.getTradeEvidenceDetailsForAlert(connection, alertId);
					JSONArray tdetailJSONArray = new JSONArray();

					if (tdetailList != null && !tdetailList.isEmpty()) {
						for (TradeEvidence td : tdetailList) {
							tdetailJSONArray.put(td.getNonOffMarketTradeReportJSON());
						}
						tdJSONObject.put("transactionDetails", tdetailJSONArray);
					}	
					else
					{
						LOG.log(Level.FINE,"Couldn't find the details for given input");
					}

				}
				// Past alerts for the same alert id; the alertId key is written only when this
				// history is non-empty.
				List<TraderHistory> thList = TradeDBService.getPastAlerts(connection, alertId);
				JSONArray thJSONArray = new JSONArray();

				if (thList != null && !thList.isEmpty()) {
					for (TraderHistory th : thList) {
						thJSONArray.put(th.getJSON());
					}
					tdJSONObject.put("traderHistory", thJSONArray);
					tdJSONObject.put("alertId", alertId);
				}				
				else
				{
					LOG.log(Level.FINE,"Couldn't find the details for given input");
				}

				// Everything gathered is nested under alert, giving {"alert":{traderDetails,…}}.
				responseObject.put("alert", tdJSONObject);
			}

			else
			{
				LOG.log(Level.FINE,"Couldn't find the details for given input");
			}

			response = responseObject.toString();

			LOG.log(Level.FINE,"Response for getTradeReportService: " + response);

			return Response.status(Response.Status.OK)
					.type(MediaType.APPLICATION_JSON)
					.entity(response).build();
		} catch (SQLException | SIException | ParseException e) {

			LOG.log(Level.SEVERE, "Error in getTradeReportService", e);

			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.type(MediaType.APPLICATION_JSON)
					.entity(e.toString()).build();
		}

	}

}
