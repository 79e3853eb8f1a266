/*
 * Static data-access methods that serve an alert dashboard, each returning database rows for one
 * alert id. Every method takes a JDBC Connection from the caller and fetches SQL text from
 * DashboardQueryManager by a key name. It binds the alert id as parameter 1 and copies each result
 * row, by column position, into a new POJO, or into a JSONObject in one case. Statements and
 * result sets are closed by try-with-resources, but the connection stays open for the caller, and
 * any SQLException reaches the caller. getAlertRiskEvidenceDetails runs two queries in order, and
 * getNonOffMarketData widens its time window before binding.
 */
package com.ibm.sifs.services.dao;

import com.ibm.sifs.services.common.util.SIDBUtil;
import com.ibm.sifs.services.pojo.AlertDetail;
import com.ibm.sifs.services.pojo.MarketData;
import com.ibm.sifs.services.pojo.SampleTrade;
import com.ibm.sifs.services.pojo.TradeEvidence;
import com.ibm.sifs.services.pojo.TraderDetail;
import com.ibm.sifs.services.pojo.TraderHistory;
import com.ibm.sifs.services.pojo.TransactionDetail;
import com.ibm.sifs.services.util.DashboardConstants;
import com.ibm.sifs.services.util.DashboardQueryManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Has no instance state: every member is static and every method works only on the connection and
 * arguments passed in, so calls do not depend on each other's order.
 */
public class TradeDBService {
	
	private static final String CLASS_NAME = TradeDBService.class.getName();
	/**
	 * LOG.entering records method entry at FINER level, so these traces only show when this logger
	 * is set to FINER or finer.
	 */
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Each constant is a lookup key for DashboardQueryManager, not SQL text; the string must match
	 * the key under which the query is stored, and that query's select-list order must match the
	 * column indexes read below.
	 */
	private static final String Q_GET_TRADE_EVIDENCES = "Q_GET_TRADE_EVIDENCES";
	private static final String Q_GET_TRADER_DETAIL = "Q_GET_TRADER_DETAIL";
	private static final String Q_GET_TRADER_DETAIL_WITH_TRADERID = "Q_GET_TRADER_DETAIL_WITH_TRADERID";
	private static final String Q_GET_TRADE_ALERT_DETAIL = "Q_GET_TRADE_ALERT_DETAIL";
	private static final String Q_GET_TRADE_PAST_ALERT = "Q_GET_TRADE_PAST_ALERT";
	private static final String Q_GET_TRANSACTION_DETAILS = "Q_GET_TRANSACTION_DETAILS";
	private static final String Q_GET_SAMPLE_TRADE = "Q_GET_SAMPLE_TRADE";
	private static final String Q_GET_MARKET_DATA = "Q_GET_MARKET_DATA";
	private static final String Q_GET_TRADE_DETAILS = "Q_GET_TRADE_DETAILS";
	private static final String Q_GET_MARKET_DATA_NONOFFMARKET = "Q_GET_MARKET_DATA_NONOFFMARKET";
	private static final String Q_GET_ALERT_EVIDENCE_DETAIL = "Q_GET_ALERT_EVIDENCE_DETAIL";
	private static final String Q_GET_RISK_EVIDENCES = "Q_GET_RISK_EVIDENCES";
	private static final String Q_GET_ALERT_STARTEND_TIME = "Q_GET_ALERT_STARTEND_TIME";
	

	/**
	 * Reads trade evidence rows for an alert and maps them by column position. Numeric columns are
	 * read with getDouble, which per JDBC yields 0 for SQL NULL, so a missing price shows as 0.0
	 * rather than null. The evidence type is a fixed label rather than a value from the row.
	 */
	public static List<TradeEvidence> getTradeEvidences(Connection conn, long alertId) throws SQLException {
		LOG.entering(CLASS_NAME, "getTradeEvidences");

		List<TradeEvidence> tradeEvidenceList = new ArrayList<TradeEvidence>();
		String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_TRADE_EVIDENCES);

		// Only the statement and result set are closed here; the connection is left open so the
		// caller can reuse it across several of these lookups.
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setLong(1, alertId);

			try (ResultSet rs = ps.executeQuery();) {
				while (rs.next()) {
					TradeEvidence te = new TradeEvidence();
					te.setId(rs.getString(1));
					te.setType(rs.getString(2));
					te.setTicker(rs.getString(3));
					te.setDateTime(rs.getTimestamp(4));
					te.setTraderId(rs.getString(5));
					te.setTradeVolume(rs.getDouble(6));
					te.setTradeprice(rs.getDouble(7));
					te.setCounterPartyName(rs.getString(8));
					te.setBuyVolume(rs.getDouble(9));
					te.setBuyPrice(rs.getDouble(10));
					te.setSellVolume(rs.getDouble(11));
					te.setSellPrice(rs.getDouble(12));
					te.setEvidenceType("Trasaction Cycles");
					te.setSide(rs.getString(14));
					tradeEvidenceList.add(te);
				}
			}
		}
		return tradeEvidenceList;
	}
	/**
	 * Builds TradeEvidence objects from the risk-evidences query instead of the trade query, so
	 * the column layout differs: side comes from column 1, and id, type, trade volume, trade price
	 * and counterparty are left unset.
	 */
	public static List<TradeEvidence> getTradeEvidences2(Connection conn, long alertId) throws SQLException {
		LOG.entering(CLASS_NAME, "getTradeEvidences");

		List<TradeEvidence> tradeEvidenceList = new ArrayList<TradeEvidence>();
		String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_RISK_EVIDENCES    );
		try (PreparedStatement ps = conn.prepareStatement(sql)) 
		{
			ps.setLong(1, alertId);
			try (ResultSet rs = ps.executeQuery();) {
				while (rs.next()) {
					TradeEvidence te = new TradeEvidence();
					te.setTicker(rs.getString(2));
					te.setDateTime(rs.getTimestamp(3));
					te.setTraderId(rs.getString(4));		
					te.setSide(rs.getString(1));
					te.setBuyPrice(rs.getDouble(6));
					te.setSellPrice(rs.getDouble(7));
					te.setBuyVolume(rs.getDouble(8));
					te.setSellVolume(rs.getDouble(9));
					// Column 5 may hold several comma-separated values; only the first is kept as
					// the evidence type. For example "Spoofing,Layering" gives "Spoofing", and a
					// value with no comma is used whole.
					String RItype[]=rs.getString(5).split(",");
					te.setEvidenceType(RItype[0]);
					tradeEvidenceList.add(te);
				}
			}
		}
		return tradeEvidenceList;
	}

	/**
	 * Returns one MarketData per row, in the order the query yields them; an alert with no
	 * matching rows gives an empty list, never null.
	 */
	public static List<MarketData> getMarketData(Connection conn, long alertId) throws SQLException {
		LOG.entering(CLASS_NAME, "getMarketData");

		List<MarketData> mdList = new ArrayList<MarketData>();
		String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_MARKET_DATA);
		try (PreparedStatement ps = conn.prepareStatement(sql)) 
		{
			ps.setLong(1, alertId);
			try (ResultSet rs = ps.executeQuery();) {
				while (rs.next()) 
				{
					MarketData md = new MarketData();
					md.setDateTime(rs.getTimestamp(1));
					md.setTicker(rs.getString(2));
					md.setVolume(rs.getDouble(3));
					md.setPrice(rs.getDouble(4));
					md.setMidPoint(rs.getDouble(5));
					md.setHigh(rs.getDouble(6));
					md.setLow(rs.getDouble(7));
					md.setOpen(rs.getDouble(8));
					md.setClose(rs.getDouble(9));
					mdList.add(md);
				}
			}
		}
		return mdList;
	}
	
	/**
	 * Same row mapping as getMarketData, but the query also takes a time range as parameters 2 and
	 * 3. The timestamp parameters are reassigned to the widened bounds before binding, so the
	 * caller's values are not what reach the query.
	 */
	public static List<MarketData> getNonOffMarketData(Connection conn, long alertId, Timestamp alertStartTime, Timestamp alertEndTime) throws SQLException {
		LOG.entering(CLASS_NAME, "getNonOffMarketData");

		List<MarketData> mdList = new ArrayList<MarketData>();
		String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_MARKET_DATA_NONOFFMARKET);
		alertStartTime=SIDBUtil.getSQLFromTimestampMinusSeconds(alertStartTime,DashboardConstants.TradeChartBorderSeconds);//widen the alert window by 2 minutes on each side
		// The end bound is pushed later by the same number of seconds that the start was pulled
		// earlier, so the window grows evenly. With a border of N seconds, an alert from 10:00:00
		// to 10:05:00 queries from N seconds before 10:00:00 to N seconds after 10:05:00.
		alertEndTime=SIDBUtil.getSQLFromTimestampPlusSeconds(alertEndTime,DashboardConstants.TradeChartBorderSeconds);
		try (PreparedStatement ps = conn.prepareStatement(sql)) 
		{
			ps.setLong(1, alertId);
			ps.setTimestamp(2, alertStartTime);
			ps.setTimestamp(3, alertEndTime);
			try (ResultSet rs = ps.executeQuery();) {
				while (rs.next()) 
				{
					MarketData md = new MarketData();
					md.setDateTime(rs.getTimestamp(1));
					md.setTicker(rs.getString(2));
					md.setVolume(rs.getDouble(3));
					md.setPrice(rs.getDouble(4));
					md.setMidPoint(rs.getDouble(5));
					md.setHigh(rs.getDouble(6));
					md.setLow(rs.getDouble(7));
					md.setOpen(rs.getDouble(8));
					md.setClose(rs.getDouble(9));
					mdList.add(md);
				}
			}
		}
		return mdList;
	}

	/**
	 * Reads the date with getDate but keeps the time of day as a string from column 2, so the two
	 * parts are not combined into one timestamp here.
	 */
	public static List<SampleTrade> getSampleTrade(Connection conn, long alertId) throws SQLException {
		LOG.entering(CLASS_NAME, "getSampleTrade");

		List<SampleTrade> stList = new ArrayList<SampleTrade>();
		String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_SAMPLE_TRADE);
		try (PreparedStatement ps = conn.prepareStatement(sql)) 
		{
			ps.setLong(1, alertId);
			try (ResultSet rs = ps.executeQuery();) {
				while (rs.next()) 
				{
					SampleTrade st = new SampleTrade();
					st.setDate(rs.getDate(1));
					st.setTime(rs.getString(2));
					st.setPrice(rs.getDouble(3));
					st.setVolume(rs.getDouble(4));
					st.setSellccy(rs.getString(5));
					st.setBuyccy(rs.getString(6));
					st.setBuyccyAmount(rs.getDouble(7));
					st.setSellccyAmount(rs.getDouble(8));
					stList.add(st);
				}
			}
		}
		return stList;

	}
	
	/**
	 * Runs the query keyed WITH_TRADERID, so column 1 supplies the trader id. The desk number is
	 * read with getLong, which gives 0 when the column is NULL.
	 */
	public static List<TraderDetail> getTraderDetails(Connection conn, long alertId) throws SQLException {
		LOG.entering(CLASS_NAME, "getTraderDetailsWithTraderId");

		List<TraderDetail> tdList = new ArrayList<TraderDetail>();
		String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_TRADER_DETAIL_WITH_TRADERID);
		try (PreparedStatement ps = conn.prepareStatement(sql)) 
		{
			ps.setLong(1, alertId);
			try (ResultSet rs = ps.executeQuery();) {
				while (rs.next()) 
				{
					TraderDetail td = new TraderDetail();
					td.setTraderId(rs.getString(1));
					td.setPartyFirstName(rs.getString(2));
					td.setPartyLastName(rs.getString(3));
					td.setCity(rs.getString(4));
					td.setState(rs.getString(5));
					td.setDeskNumber(rs.getLong(6));
					td.setPrimaryContactPoint(rs.getString(7));	
					tdList.add(td);
				}
			}
		}
		return tdList;
	}
	
	/**
	 * Returns every alert row the query yields for the id as a list, even though a single alert id
	 * would usually match one row; callers pick from the list.
	 */
	public static List<AlertDetail> getAlertDetails(Connection conn, long alertId) throws SQLException {
		LOG.entering(CLASS_NAME, "getAlertDetails");
		
		List<AlertDetail> adList = new ArrayList<AlertDetail>();
		String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_TRADE_ALERT_DETAIL);
		try(PreparedStatement ps = conn.prepareStatement(sql))
		{
			ps.setLong(1, alertId);
			
			try(ResultSet rs = ps.executeQuery();)
			{
				while(rs.next())
				{
					AlertDetail ad = new AlertDetail();
					ad.setAlertId(rs.getLong(1));
					ad.setAlertCreationTimestamp(rs.getTimestamp(2));
					ad.setAlerttype(rs.getString(3));
					ad.setTicker(rs.getString(4));
					ad.setPartyId(rs.getLong(5));
					adList.add(ad);
				}
			}
		}
		
		return adList;
	}
	
	/**
	 * Returns null when the first query yields no rows, otherwise a JSONObject with an alert type
	 * and, if the second query finds them, start and end times as formatted text.
	 */
	public static JSONObject getAlertRiskEvidenceDetails(Connection conn, long alertId) throws SQLException {
		LOG.entering(CLASS_NAME, "getAlertRiskEvidenceDetails");
		JSONObject alertEvidenceDetail = null;	
		String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_ALERT_EVIDENCE_DETAIL);
		try(PreparedStatement ps = conn.prepareStatement(sql))
		{
			ps.setLong(1, alertId);			
			try(ResultSet rs = ps.executeQuery();)
			{
				// A fresh JSONObject is made on each row, so with several rows only the last row's
				// alert type survives.
				while(rs.next())
				{
					alertEvidenceDetail = new JSONObject();
					alertEvidenceDetail.put("alerttype", rs.getString(2));		
				}
			}
		}
		// The start/end-time query runs only when the first query found the alert, so a null
		// result means the alert had no evidence detail row.
		if(alertEvidenceDetail != null)
		{
			sql = DashboardQueryManager.getInstance().getQuery(Q_GET_ALERT_STARTEND_TIME);
			try(PreparedStatement ps = conn.prepareStatement(sql))
			{
				ps.setLong(1, alertId);			
				try(ResultSet rs = ps.executeQuery();)
				{
					while(rs.next())
					{
						// org.json drops a key when it is put with a null value, so a NULL start
						// or end time leaves that key absent. With several rows the last row's
						// times win.
						// Kept as text in the pattern TradeServices parses them with.
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
						alertEvidenceDetail.put("alertstarttime", rs.getTimestamp(1) == null ? null : formatter.format(rs.getTimestamp(1)));
						alertEvidenceDetail.put("alertendtime", rs.getTimestamp(2) == null ? null : formatter.format(rs.getTimestamp(2)));
					}
				}
			}			
		}
		return alertEvidenceDetail;
	}

	/**
	 * Lists earlier alerts related to the given alert id, one TraderHistory per row with id,
	 * creation time, status and type; an empty list means no prior alerts matched.
	 */
	public static List<TraderHistory>  getPastAlerts(Connection conn, long alertId) throws SQLException {
		LOG.entering(CLASS_NAME, "getPastAlertDetails");
		
		List<TraderHistory> thList = new ArrayList<TraderHistory>();
		String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_TRADE_PAST_ALERT);
		try(PreparedStatement ps = conn.prepareStatement(sql))
		{
			ps.setLong(1, alertId);
			
			try(ResultSet rs = ps.executeQuery();)
			{
				while(rs.next())
				{
					TraderHistory th = new TraderHistory();
					th.setAlertId(rs.getLong(1));
					th.setAlertCreationDateTime(rs.getTimestamp(2));
					th.setAlertStatus(rs.getString(3));
					th.setAlertType(rs.getString(4));
					thList.add(th);
				}
			}
		}
		
		return thList;
	}

	/**
	 * Maps 21 positional columns into a TransactionDetail. The trade date is a SQL date, while
	 * execution time and value date stay as strings. The deal rate and both currency amounts read
	 * as 0 when NULL.
	 */
	public static List<TransactionDetail> getTransactionDetails(Connection conn, long alertId) throws SQLException {
		LOG.entering(CLASS_NAME, "getTransactionDetails");
		
		List<TransactionDetail> tdList = new ArrayList<TransactionDetail>();
		String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_TRANSACTION_DETAILS);
		try(PreparedStatement ps = conn.prepareStatement(sql))
		{
			ps.setLong(1, alertId);
			
			try(ResultSet rs = ps.executeQuery();)
			{
				while(rs.next())
				{
					TransactionDetail td = new TransactionDetail();
					td.setTransactionId(rs.getString(1));
					td.setLinkedOrder(rs.getString(2));
					td.setTradeDate(rs.getDate(3));
					td.setTimeExecuted(rs.getString(4));
					td.setValueDate(rs.getString(5));
					td.setProductType(rs.getString(6));
					td.setDealerCode(rs.getString(7));
					td.setPortFolioCode(rs.getString(8));
					td.setCounterPartyCode(rs.getString(9));
					td.setCounterPartyName(rs.getString(10));
					td.setCounterPartyLocation(rs.getString(11));
					td.setChannel(rs.getString(12));
					td.setBroker(rs.getString(13));
					td.setBuyccy(rs.getString(14));
					td.setSellccy(rs.getString(15));
					td.setDealRate(rs.getDouble(16));
					td.setBuyccyAmount(rs.getDouble(17));
					td.setSellccyAmount(rs.getDouble(18));
					td.setTransactionStatus(rs.getString(19));
					td.setTraderid(rs.getString(20));
					td.setSymbol(rs.getString(21));
					tdList.add(td);
				}
			}
		}
		
		return tdList;
	}
	
	/**
	 * Similar to getTradeEvidences but uses the trade-details query. Columns 9–14 run buy volume,
	 * buy price, buy currency, then sell volume, sell price, sell currency. Evidence type and side
	 * are not set here.
	 */
	public static List<TradeEvidence> getTradeEvidenceDetailsForAlert(Connection conn, long alertId) throws SQLException {
		LOG.entering(CLASS_NAME, "getTradeEvidenceDetailsForAlert");

		List<TradeEvidence> tradeEvidenceList = new ArrayList<TradeEvidence>();
		String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_TRADE_DETAILS);

		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setLong(1, alertId);

			try (ResultSet rs = ps.executeQuery();) {
				while (rs.next()) {
					TradeEvidence te = new TradeEvidence();
					te.setId(rs.getString(1));
					te.setType(rs.getString(2));
					te.setTicker(rs.getString(3));
					te.setDateTime(rs.getTimestamp(4));
					te.setTraderId(rs.getString(5));
					te.setTradeVolume(rs.getDouble(6));
					te.setTradeprice(rs.getDouble(7));
					te.setCounterPartyName(rs.getString(8));
					te.setBuyVolume(rs.getDouble(9));
					te.setBuyPrice(rs.getDouble(10));
					te.setBuyccy(rs.getString(11));
					te.setSellVolume(rs.getDouble(12));
					te.setSellPrice(rs.getDouble(13));
					te.setSellccy(rs.getString(14));
					tradeEvidenceList.add(te);
				}
			}
		}
		return tradeEvidenceList;
	}
}
