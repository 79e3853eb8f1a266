/*
 * Holds one quote as a serializable JavaBean of String fields. They cover identity and timing,
 * settlement and currency, the quoting party, commission, and separate bid and offer groups, each
 * with price, sizes, spot rate and forward points. Values are stored exactly as passed, with no
 * parsing or cross-checks, so nothing ties a bid to its offer or a size to its minimum or total.
 * Eight field names match the aliases that FTRDataAccess.getQuotes selects: id, datetime, symbol,
 * currency, offerPrice, bidPrice, offerSize and bidSize.
 */
package com.ibm.ccs.dataaccess.api;

import java.io.Serializable;

/**
 * No constructor is declared, so Java supplies the public no-argument one and every field starts
 * as null.
 */
public class Quote implements Serializable {
	/**
	 * Fixed at 1 so Java deserialization keeps accepting bytes written before a compatible change
	 * to the class.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String symbol;
	private String datetime;
	private String expireTime;
	private String exposureDuration;
	private String tradingSession;
	private String tradingSessionSub;
	private String settlType;
	private String settlDate;
	private String currency;
	private String currencyFXRate;
	/**
	 * Same name that FTRDataAccess.getOrders gives its trader column, while the execution readers
	 * and Execution use traderId.
	 */
	private String partyId;
	
	/**
	 * Commission is text like the prices, so "0.5" and ".5" are unequal to String.equals even
	 * though they parse to the same number.
	 */
	private String commPercentage;
	private String commType;
	
	/**
	 * Bid group: price, quoted size, minimum and total sizes, spot rate and forward points. No
	 * setter enforces minBidSize <= bidSize <= totalBidSize, so any such ordering holds only if
	 * callers keep it.
	 */
	private String bidPrice;
	private String offerPrice;
	private String bidSize;
	private String minBidSize;
	private String totalBidSize;
	private String bidSpotRate;
	private String bidFwdPoints;

	/**
	 * The offer group mirrors the bid group field for field. The two sides are set independently,
	 * so a quote can carry one side while the other stays null.
	 */
	private String offerSize;
	private String minOfferSize;
	private String totalOfferSize;
	private String offerSpotRate;
	private String offerFwdPoints;
	
	public String getSymbol() {
		return symbol;
	}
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
	public String getExpireTime() {
		return expireTime;
	}
	public void setExpireTime(String expireTime) {
		this.expireTime = expireTime;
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
	public String getPartyId() {
		return partyId;
	}
	public void setPartyId(String partyId) {
		this.partyId = partyId;
	}
	public String getCommPercentage() {
		return commPercentage;
	}
	public void setCommPercentage(String commPercentage) {
		this.commPercentage = commPercentage;
	}
	public String getCommType() {
		return commType;
	}
	public void setCommType(String commType) {
		this.commType = commType;
	}
	public String getBidPrice() {
		return bidPrice;
	}
	public void setBidPrice(String bidPrice) {
		this.bidPrice = bidPrice;
	}
	public String getOfferPrice() {
		return offerPrice;
	}
	public void setOfferPrice(String offerPrice) {
		this.offerPrice = offerPrice;
	}
	public String getBidSize() {
		return bidSize;
	}
	public void setBidSize(String bidSize) {
		this.bidSize = bidSize;
	}
	public String getMinBidSize() {
		return minBidSize;
	}
	public void setMinBidSize(String minBidSize) {
		this.minBidSize = minBidSize;
	}
	public String getTotalBidSize() {
		return totalBidSize;
	}
	public void setTotalBidSize(String totalBidSize) {
		this.totalBidSize = totalBidSize;
	}
	public String getBidSpotRate() {
		return bidSpotRate;
	}
	public void setBidSpotRate(String bidSpotRate) {
		this.bidSpotRate = bidSpotRate;
	}
	public String getBidFwdPoints() {
		return bidFwdPoints;
	}
	public void setBidFwdPoints(String bidFwdPoints) {
		this.bidFwdPoints = bidFwdPoints;
	}
	public String getOfferSize() {
		return offerSize;
	}
	public void setOfferSize(String offerSize) {
		this.offerSize = offerSize;
	}
	public String getMinOfferSize() {
		return minOfferSize;
	}
	public void setMinOfferSize(String minOfferSize) {
		this.minOfferSize = minOfferSize;
	}
	public String getTotalOfferSize() {
		return totalOfferSize;
	}
	public void setTotalOfferSize(String totalOfferSize) {
		this.totalOfferSize = totalOfferSize;
	}
	public String getOfferSpotRate() {
		return offerSpotRate;
	}
	public void setOfferSpotRate(String offerSpotRate) {
		this.offerSpotRate = offerSpotRate;
	}
	public String getOfferFwdPoints() {
		return offerFwdPoints;
	}
	public void setOfferFwdPoints(String offerFwdPoints) {
		this.offerFwdPoints = offerFwdPoints;
	}
}
