/*
 * Carries one quote snapshot, with bid and offer prices and sizes for a ticker and trader at a
 * given date and time. It renders the snapshot as flat JSON whose keys all carry the "qs" prefix.
 */
package com.ibm.sifs.services.pojo;

import com.ibm.sifs.services.common.util.SIDBUtil;

import java.sql.Date;
import java.sql.Time;
import java.text.ParseException;

import org.json.JSONObject;

public class QuoteSample {
	
	/**
	 * The date and time are held apart as separate SQL types, and each is formatted by its own
	 * helper.
	 */
	private Date date;
	private Time time;
	private long bidSize;
	private double bidPrice;
	private String traderId;
	private double offerPrice;
	private long offerSize;
	private String ticker;
	
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	
	public Time getTime() {
		return time;
	}
	public void setTime(Time time) {
		this.time = time;
	}
	
	public long getBidSize() {
		return bidSize;
	}
	public void setBidSize(long bidSize) {
		this.bidSize = bidSize;
	}
	public double getBidPrice() {
		return bidPrice;
	}
	public void setBidPrice(double bidPrice) {
		this.bidPrice = bidPrice;
	}
	
	public String getTraderId() {
		return traderId;
	}
	public void setTraderId(String traderId) {
		this.traderId = traderId;
	}
	public double getOfferPrice() {
		return offerPrice;
	}
	public void setOfferPrice(double offerPrice) {
		this.offerPrice = offerPrice;
	}
	public long getOfferSize() {
		return offerSize;
	}
	public void setOfferSize(long offerSize) {
		this.offerSize = offerSize;
	}
	
	public String getTicker() {
		return ticker;
	}
	public void setTicker(String ticker) {
		this.ticker = ticker;
	}
		
	/**
	 * The date and time pass through SIDBUtil formatters, and a ParseException from them
	 * propagates to the caller. Sizes are written as longs and prices as doubles. Unset sizes and
	 * prices appear as 0, and an unset ticker or trader id is left out of the object.
	 */
	public JSONObject getJSON() throws ParseException {
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put("qsdate", SIDBUtil.formatToDate(this.getDate()));
		jsonObject.put("qstime", SIDBUtil.formatToTime(this.getTime()));
		jsonObject.put("qsbidsize", this.getBidSize());
		jsonObject.put("qsbidprice", this.getBidPrice());
		jsonObject.put("qstraderid", this.getTraderId());
		jsonObject.put("qsofferprice", this.getOfferPrice());
		jsonObject.put("qsoffersize", this.getOfferSize());
		jsonObject.put("qsticker", this.getTicker());
		
		return jsonObject;
	}
	
	
}
