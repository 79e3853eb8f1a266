/*
 * Holds one evidence record (type, ticker, trader, timestamp, trade figures, buy and sell figures,
 * side) that is filled through the setters and then rendered to JSON by one of three methods.
 * getJSON emits a compact object whose numeric keys depend on type. getNonOffMarketTradeReportJSON
 * emits every field under report key names. getNonOffMarketTradeChartJSON emits every field plus
 * side and one derived tradevolume/tradeprice pair. All three pass dateTime through
 * SIDBUtil.formatToTimestamp, and the numeric fields are primitive doubles, so any that were never
 * set are written as 0.0 rather than left out.
 */
package com.ibm.sifs.services.pojo;

import com.ibm.sifs.services.common.util.SIDBUtil;

import java.sql.Timestamp;
import java.text.ParseException;

import org.json.JSONObject;

public class TradeEvidence
 {
    private String id;
    private String type;   
    private String ticker;
    private Timestamp dateTime;
    private String traderId;
	private double tradeVolume;
	private double tradeprice;
	private String counterPartyName;

	
	private double buyVolume;
	private double buyPrice;
	private String buyccy;
	
	private double sellVolume;
	private double sellPrice;
	private String sellccy;
	/**
	 * All three JSON methods write this field; it is kept apart from type, which is the field
	 * getJSON branches on.
	 */
	private String evidenceType;
	
	
	/**
	 * Only getNonOffMarketTradeChartJSON writes this field.
	 */
	private String side;
	
	
    public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getTicker() 
	{
		return ticker;
	}
	public void setTicker(String ticker) 
	{
		this.ticker = ticker;
	}
	
	public Timestamp getDateTime() 
	{
		return dateTime;
	}
	public void setDateTime(Timestamp dateTime) 
	{
		this.dateTime = dateTime;
	}
	public String getTraderId() 
	{
		return traderId;
	}
	public void setTraderId(String traderId) 
	{
		this.traderId = traderId;
	}
	
	public double getTradeVolume() {
		return tradeVolume;
	}
	public void setTradeVolume(double tradeVolume) {
		this.tradeVolume = tradeVolume;
	}
	public double getTradeprice() {
		return tradeprice;
	}
	public void setTradeprice(double tradeprice) {
		this.tradeprice = tradeprice;
	}
	
	public String getCounterPartyName() {
		return counterPartyName;
	}
	public void setCounterPartyName(String counterPartyName) {
		this.counterPartyName = counterPartyName;
	}
	
	public double getBuyVolume() {
		return buyVolume;
	}
	public void setBuyVolume(double buyVolume) {
		this.buyVolume = buyVolume;
	}
	public double getBuyPrice() {
		return buyPrice;
	}
	public void setBuyPrice(double buyPrice) {
		this.buyPrice = buyPrice;
	}
	public String getBuyccy() {
		return buyccy;
	}
	public void setBuyccy(String buyccy) {
		this.buyccy = buyccy;
	}
	public double getSellVolume() {
		return sellVolume;
	}
	public void setSellVolume(double sellVolume) {
		this.sellVolume = sellVolume;
	}
	public double getSellPrice() {
		return sellPrice;
	}
	public void setSellPrice(double sellPrice) {
		this.sellPrice = sellPrice;
	}
	public String getSellccy() {
		return sellccy;
	}
	public void setSellccy(String sellccy) {
		this.sellccy = sellccy;
	}
	public String getEvidenceType() {
		return evidenceType;
	}
	public void setEvidenceType(String evidenceType) {
		this.evidenceType = evidenceType;
	}
	/**
	 * Matching is exact and case-sensitive, so a type outside the four names below, or none (the
	 * chart's query does not read it), yields only type, datetime and evidenceType.
	 */
	public JSONObject getJSON() throws ParseException
	{
		
		JSONObject alertObj = new JSONObject();
		
		alertObj.put("type", this.getType());
		alertObj.put("datetime", SIDBUtil.formatToTimestamp(this.getDateTime()));
		
		if("Transaction".equals(this.getType()) || "Trade".equals(this.getType()))
		{
			alertObj.put("tradevolume", this.getTradeVolume());
			alertObj.put("tradeprice", this.getTradeprice());
		}
		
		// The two branches cannot both run, because type equals at most one of the four strings; a
		// null type skips both.
		if("Order".equals(this.getType()) || "Execution".equals(this.getType()))
		{
			alertObj.put("buyvolume", this.getBuyVolume());
			alertObj.put("buyprice", this.getBuyPrice());
			alertObj.put("sellvolume", this.getSellVolume());
			alertObj.put("sellprice", this.getSellPrice());
		}
		
		
		// org.json drops a key when put is given null, so an unset evidenceType is absent from the
		// output rather than written as null.
		alertObj.put("evidenceType", this.getEvidenceType());
		
		return alertObj;
	}
	
	/**
	 * Writes every field without conditions and names the type and time keys transactiontype and
	 * date, unlike the type and datetime keys of the other two methods; side is not included.
	 */
	public JSONObject getNonOffMarketTradeReportJSON() throws ParseException
	{
		
		JSONObject alertObj = new JSONObject();
		
		alertObj.put("transactiontype", this.getType());
		alertObj.put("date", SIDBUtil.formatToTimestamp(this.getDateTime()));
		alertObj.put("id", this.getId());
		alertObj.put("ticker", this.getTicker());
		alertObj.put("traderid", this.getTraderId());
		alertObj.put("tradevolume", this.getTradeVolume());
		alertObj.put("tradeprice", this.getTradeprice());
		alertObj.put("cpname", this.getCounterPartyName());
		alertObj.put("buyvolume", this.getBuyVolume());
		alertObj.put("buyprice", this.getBuyPrice());
		alertObj.put("buyCCY", this.getBuyccy());
		alertObj.put("sellvolume", this.getSellVolume());
		alertObj.put("sellprice", this.getSellPrice());
		alertObj.put("sellCCY", this.getSellccy());
		alertObj.put("evidenceType", this.getEvidenceType());
		
	
		return alertObj;
	}
	
	/**
	 * Uses the same field set as the report JSON but with type and datetime keys, adds side, and
	 * replaces tradevolume and tradeprice with whichever of the sell or buy pair the check below
	 * picks.
	 */
	public JSONObject getNonOffMarketTradeChartJSON() throws ParseException
	{
		
		JSONObject alertObj = new JSONObject();
		
		alertObj.put("type", this.getType());
		alertObj.put("datetime", SIDBUtil.formatToTimestamp(this.getDateTime()));
		alertObj.put("id", this.getId());
		alertObj.put("ticker", this.getTicker());
		alertObj.put("traderid", this.getTraderId());
		// These two values are only placeholders, because the branch below puts the same keys
		// again and a later put replaces the earlier value.
		alertObj.put("tradevolume", this.getTradeVolume());
		alertObj.put("tradeprice", this.getTradeprice());
		alertObj.put("cpname", this.getCounterPartyName());
		alertObj.put("buyvolume", this.getBuyVolume());
		alertObj.put("buyprice", this.getBuyPrice());
		alertObj.put("buyCCY", this.getBuyccy());
		alertObj.put("sellvolume", this.getSellVolume());
		alertObj.put("sellprice", this.getSellPrice());
		alertObj.put("sellCCY", this.getSellccy());
		
		// The sell pair wins only when both its price and volume are non-zero. For example,
		// sellPrice 101.5 with sellVolume 0 falls through to the buy pair, and if no buy values
		// were set, both keys become 0.0.
		if(this.getSellPrice() != 0.0 && this.getSellVolume() != 0.0)
		{
			alertObj.put("tradevolume", this.getSellVolume());
			alertObj.put("tradeprice", this.getSellPrice());
		}
		else
		{
			alertObj.put("tradevolume", this.getBuyVolume());
			alertObj.put("tradeprice", this.getBuyPrice());
		}
		
		
	
		alertObj.put("evidenceType", this.getEvidenceType());
		
		alertObj.put("side", this.getSide());
	
		return alertObj;
	}
	public String getSide() {
		return side;
	}
	public void setSide(String side) {
		this.side = side;
	}
}
