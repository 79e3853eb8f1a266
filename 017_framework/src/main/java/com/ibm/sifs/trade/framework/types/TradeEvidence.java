/*
 * Holds one piece of trade evidence: identifiers, ticker, trader and counterparty, an overall
 * volume and price, separate buy and sell volumes, prices and CC strings, and a
 * java.sql.Timestamp. It is a Serializable bean with a fixed serialVersionUID.
 */
package com.ibm.sifs.trade.framework.types;

import java.io.Serializable;
import java.sql.Timestamp;

public class TradeEvidence implements Serializable {

	/**
	 * Keeping this at 1 lets objects serialized by earlier builds load, with fields added since
	 * coming back at their defaults; an incompatible field change calls for a new value.
	 */
	private static final long serialVersionUID = 1L;

	private String tradeEvidenceid;

	private String type;
	private String ticker;
	private String traderId;
	/**
	 * Volumes default to 0 and prices to 0.0 when never set, so a zero cannot be told apart from a
	 * missing value.
	 */
	private long tradeVolume;
	private double tradePrice;
	private String counterPartyName;
	private long buyVolume;
	private double buyPrice;
	private long sellVolume;
	private double sellPrice;
	/**
	 * Timestamp is mutable and the getter returns the stored object, so a caller changing it
	 * alters this evidence.
	 */
	private Timestamp dateTime;
	private String buyCC;
	private String sellCC;
	/**
	 * A long, unlike the String tradeEvidenceid, so it reads 0 when unset.
	 */
	private long transactId;

	public String getTradeEvidenceid() {
		return tradeEvidenceid;
	}

	public void setTradeEvidenceid(String tradeEvidenceid) {
		this.tradeEvidenceid = tradeEvidenceid;
	}

	public long getTransactId() {
		return transactId;
	}

	public void setTransactId(long transactId) {
		this.transactId = transactId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTicker() {
		return ticker;
	}

	public void setTicker(String ticker) {
		this.ticker = ticker;
	}

	public String getTraderId() {
		return traderId;
	}

	public void setTraderId(String traderId) {
		this.traderId = traderId;
	}

	public long getTradeVolume() {
		return tradeVolume;
	}

	public void setTradeVolume(long tradeVolume) {
		this.tradeVolume = tradeVolume;
	}

	public double getTradePrice() {
		return tradePrice;
	}

	public void setTradePrice(double tradePrice) {
		this.tradePrice = tradePrice;
	}

	public String getCounterPartyName() {
		return counterPartyName;
	}

	public void setCounterPartyName(String counterPartyName) {
		this.counterPartyName = counterPartyName;
	}

	public long getBuyVolume() {
		return buyVolume;
	}

	public void setBuyVolume(long buyVolume) {
		this.buyVolume = buyVolume;
	}

	public long getSellVolume() {
		return sellVolume;
	}

	public void setSellVolume(long sellVolume) {
		this.sellVolume = sellVolume;
	}

	public double getSellPrice() {
		return sellPrice;
	}

	public void setSellPrice(double sellPrice) {
		this.sellPrice = sellPrice;
	}

	public Timestamp getDateTime() {
		return dateTime;
	}

	public void setDateTime(Timestamp dateTime) {
		this.dateTime = dateTime;
	}

	public String getBuyCC() {
		return buyCC;
	}

	public void setBuyCC(String buyCC) {
		this.buyCC = buyCC;
	}

	public String getSellCC() {
		return sellCC;
	}

	public void setSellCC(String sellCC) {
		this.sellCC = sellCC;
	}

	/**
	 * buyPrice is declared beside buyVolume but its accessors come last; unset it reads 0.0.
	 */
	public double getBuyPrice() {
		return buyPrice;
	}

	public void setBuyPrice(double buyPrice) {
		this.buyPrice = buyPrice;
	}

}
