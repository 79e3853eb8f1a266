/*
 * Holds one transaction's descriptive and currency fields and renders them as a flat JSON object
 * under display key names. Most values pass through unchanged. Only the trade date is formatted,
 * via SIDBUtil.formatToDate, and it is joined with the execution time into one string. Several
 * keys differ from the field names, such as transactionNumber, linkedOrderNumber, channelCode and
 * brokerCode, so readers of the output must use the JSON names, not the Java ones.
 */
package com.ibm.sifs.services.pojo;

import com.ibm.sifs.services.common.util.SIDBUtil;

import java.sql.Date;
import java.text.ParseException;

import org.json.JSONObject;

public class TransactionDetail {
    private String transactionId;
    private String linkedOrder;
    /**
     * A java.sql.Date holds only the day; the execution time is kept separately in timeExecuted as
     * text, and the two are joined only in getJSON.
     */
    private Date tradeDate;
    private String timeExecuted;
    /**
     * Unlike tradeDate, valueDate is stored and emitted as a plain string with no formatting.
     */
    private String valueDate;
    private String productType;
    private String dealerCode;
    private String portFolioCode;
    private String counterPartyCode;
    private String counterPartyName;
    private String counterPartyLocation;
    private String channel;
    private String broker;   
    private String buyccy;
    private String sellccy;
    /**
     * The rate and the two amounts are primitive doubles, so unset ones are written as 0.0;
     * org.json's put rejects a NaN or infinite double with a JSONException.
     */
    private double dealRate;
    private double buyccyAmount;
    private double sellccyAmount;
    private String transactionStatus;
    private String traderid;
    private String symbol;
     
	public String getTransactionId() {
		return transactionId;
	}
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
	public String getLinkedOrder() {
		return linkedOrder;
	}
	public void setLinkedOrder(String linkedOrder) {
		this.linkedOrder = linkedOrder;
	}
	public Date getTradeDate() {
		return tradeDate;
	}
	public void setTradeDate(Date tradeDate) {
		this.tradeDate = tradeDate;
	}
	public String getTimeExecuted() {
		return timeExecuted;
	}
	public void setTimeExecuted(String timeExecuted) {
		this.timeExecuted = timeExecuted;
	}
	public String getValueDate() {
		return valueDate;
	}
	public void setValueDate(String valueDate) {
		this.valueDate = valueDate;
	}
	public String getProductType() {
		return productType;
	}
	public void setProductType(String productType) {
		this.productType = productType;
	}
	public String getDealerCode() {
		return dealerCode;
	}
	public void setDealerCode(String dealerCode) {
		this.dealerCode = dealerCode;
	}
	public String getPortFolioCode() {
		return portFolioCode;
	}
	public void setPortFolioCode(String portFolioCode) {
		this.portFolioCode = portFolioCode;
	}
	public String getCounterPartyCode() {
		return counterPartyCode;
	}
	public void setCounterPartyCode(String counterPartyCode) {
		this.counterPartyCode = counterPartyCode;
	}
	public String getCounterPartyName() {
		return counterPartyName;
	}
	public void setCounterPartyName(String counterPartyName) {
		this.counterPartyName = counterPartyName;
	}
	public String getCounterPartyLocation() {
		return counterPartyLocation;
	}
	public void setCounterPartyLocation(String counterPartyLocation) {
		this.counterPartyLocation = counterPartyLocation;
	}
	public String getChannel() {
		return channel;
	}
	public void setChannel(String channel) {
		this.channel = channel;
	}
	public String getBroker() {
		return broker;
	}
	public void setBroker(String broker) {
		this.broker = broker;
	}
	public String getBuyccy() {
		return buyccy;
	}
	public void setBuyccy(String buyccy) {
		this.buyccy = buyccy;
	}
	public String getSellccy() {
		return sellccy;
	}
	public void setSellccy(String sellccy) {
		this.sellccy = sellccy;
	}
	public double getDealRate() {
		return dealRate;
	}
	public void setDealRate(double dealRate) {
		this.dealRate = dealRate;
	}
	public double getBuyccyAmount() {
		return buyccyAmount;
	}
	public void setBuyccyAmount(double buyccyAmount) {
		this.buyccyAmount = buyccyAmount;
	}
	public double getSellccyAmount() {
		return sellccyAmount;
	}
	public void setSellccyAmount(double sellccyAmount) {
		this.sellccyAmount = sellccyAmount;
	}
	public String getTransactionStatus() {
		return transactionStatus;
	}
	public void setTransactionStatus(String transactionStatus) {
		this.transactionStatus = transactionStatus;
	}
	public String getTraderid() {
		return traderid;
	}
	public void setTraderid(String traderid) {
		this.traderid = traderid;
	}
	public String getSymbol() {
		return symbol;
	}
	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}
	public JSONObject getJSON() throws ParseException
	{
		
		JSONObject transactionObj = new JSONObject();
			
		// String fields left null are dropped from the object, because org.json removes a key when
		// put receives null.
		transactionObj.put("transactionNumber", this.getTransactionId());
		transactionObj.put("linkedOrderNumber", this.getLinkedOrder());
		// Joins the formatted date and the raw time with one space; a null timeExecuted is
		// concatenated as the text null, so the value then ends in " null".
		transactionObj.put("tradeDate", SIDBUtil.formatToDate(this.getTradeDate()) +" "+ this.getTimeExecuted());
		transactionObj.put("valueDate", this.getValueDate());
		transactionObj.put("productType", this.getProductType());
		transactionObj.put("dealerCode", this.getDealerCode());
		transactionObj.put("portFolioCode", this.getPortFolioCode());
		transactionObj.put("counterPartyCode", this.getCounterPartyCode());
		transactionObj.put("counterPartyName", this.getCounterPartyName());
		transactionObj.put("counterPartyLocation", this.getCounterPartyLocation());
		// channel and broker are emitted as channelCode and brokerCode; the currency keys below
		// likewise change ccy to CCY.
		transactionObj.put("channelCode", this.getChannel());
		transactionObj.put("brokerCode", this.getBroker());
		transactionObj.put("buyCCY", this.getBuyccy());
		transactionObj.put("sellCCY", this.getSellccy());
		transactionObj.put("dealRate", this.getDealRate());
		transactionObj.put("buyCCYAmount", this.getBuyccyAmount());
		transactionObj.put("sellCCYAmount", this.getSellccyAmount());
		transactionObj.put("transactionStatus", this.getTransactionStatus());
		// The traderid field is emitted under traderId with a capital I, unlike the lowercase
		// traderid key that TraderDetail writes.
		transactionObj.put("traderId", this.getTraderid());
		transactionObj.put("symbol", this.getSymbol());
			
		
		return transactionObj;
	}
}
