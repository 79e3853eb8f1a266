/*
 * Holds one execution record as a serializable JavaBean whose fields are all String values, filled
 * through the public no-argument constructor and the setters and read back through the getters.
 * Nothing is checked, parsed or converted, so a field stays null until it is set, and number-like
 * values such as quantity, price and FX rate keep whatever text they were given. Ten of the field
 * names match the aliased column names that FTRDataAccess.getExecutions selects, although that
 * query returns typed Spark columns rather than strings.
 */
package com.ibm.ccs.dataaccess.api;

import java.io.Serializable;

public class Execution implements Serializable {
	/**
	 * Fixed at 1 so Java deserialization keeps accepting bytes written before a compatible change
	 * to the class; changing this value makes instances serialized earlier fail to load.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String symbol;
	private String datetime;
	private String brokerId;
	private String traderId;
	private String clientId;
	private String effectiveTime;
	private String expireTime;
	private String timeInForce;
	private String exposureDuration;
	private String tradingSession;
	private String tradingSessionSub;
	private String settlType;
	private String settlDate;
	private String currency;
	private String currencyFXRate;
	private String execType;
	private String trdType;
	private String matchType;
	private String side;
	/**
	 * Quantity, and below it price, are kept as text, so any arithmetic has to parse them first.
	 * Comparing them as strings orders them by characters, not by value: "100" sorts before "20".
	 */
	private String orderQty;
	private String price;
	private String exchangeCode;
	private String refQuoteId;
	private String refOrderId;
	
	/**
	 * Public no-argument constructor for JavaBean conventions; it sets nothing, so every field
	 * starts as null.
	 */
	public Execution() {
		
	}
	public String getSymbol() {
		return symbol;
	}
	/**
	 * Each setter stores the given reference as is, with no trimming, format check or null check,
	 * so passing null clears the field.
	 */
	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getDatetime() {
		return datetime;
	}
	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}
	public String getBrokerId() {
		return brokerId;
	}
	public void setBrokerId(String brokerId) {
		this.brokerId = brokerId;
	}
	public String getTraderId() {
		return traderId;
	}
	public void setTraderId(String traderId) {
		this.traderId = traderId;
	}
	public String getClientId() {
		return clientId;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public String getEffectiveTime() {
		return effectiveTime;
	}
	public void setEffectiveTime(String effectiveTime) {
		this.effectiveTime = effectiveTime;
	}
	public String getExpireTime() {
		return expireTime;
	}
	public void setExpireTime(String expireTime) {
		this.expireTime = expireTime;
	}
	public String getTimeInForce() {
		return timeInForce;
	}
	public void setTimeInForce(String timeInForce) {
		this.timeInForce = timeInForce;
	}
	public String getExposureDuration() {
		return exposureDuration;
	}
	public void setExposureDuration(String exposureDuration) {
		this.exposureDuration = exposureDuration;
	}
	public String getTradingSession() {
		return tradingSession;
	}
	public void setTradingSession(String tradingSession) {
		this.tradingSession = tradingSession;
	}
	public String getTradingSessionSub() {
		return tradingSessionSub;
	}
	public void setTradingSessionSub(String tradingSessionSub) {
		this.tradingSessionSub = tradingSessionSub;
	}
	public String getSettlType() {
		return settlType;
	}
	public void setSettlType(String settlType) {
		this.settlType = settlType;
	}
	public String getSettlDate() {
		return settlDate;
	}
	public void setSettlDate(String settlDate) {
		this.settlDate = settlDate;
	}
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public String getCurrencyFXRate() {
		return currencyFXRate;
	}
	public void setCurrencyFXRate(String currencyFXRate) {
		this.currencyFXRate = currencyFXRate;
	}
	public String getExecType() {
		return execType;
	}
	public void setExecType(String execType) {
		this.execType = execType;
	}
	public String getTrdType() {
		return trdType;
	}
	public void setTrdType(String trdType) {
		this.trdType = trdType;
	}
	public String getMatchType() {
		return matchType;
	}
	public void setMatchType(String matchType) {
		this.matchType = matchType;
	}
	public String getSide() {
		return side;
	}
	public void setSide(String side) {
		this.side = side;
	}
	public String getOrderQty() {
		return orderQty;
	}
	public void setOrderQty(String orderQty) {
		this.orderQty = orderQty;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getExchangeCode() {
		return exchangeCode;
	}
	public void setExchangeCode(String exchangeCode) {
		this.exchangeCode = exchangeCode;
	}
	public String getRefQuoteId() {
		return refQuoteId;
	}
	public void setRefQuoteId(String refQuoteId) {
		this.refQuoteId = refQuoteId;
	}
	public String getRefOrderId() {
		return refOrderId;
	}
	public void setRefOrderId(String refOrderId) {
		this.refOrderId = refOrderId;
	}
}
