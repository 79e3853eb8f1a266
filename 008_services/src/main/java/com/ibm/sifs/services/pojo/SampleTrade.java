/*
 * Carries one trade sample, with price, volume and the amounts and codes for the bought and sold
 * currencies. It renders the sample as JSON, with a combined timestamp and a nested meta-data
 * object for the currency side.
 */
package com.ibm.sifs.services.pojo;

import com.ibm.sifs.services.common.util.SIDBUtil;

import java.sql.Date;
import java.text.ParseException;

import org.json.JSONObject;

public class SampleTrade {
	private Date date;
	/**
	 * The time is kept as text and is appended to the formatted date as it stands, not parsed.
	 */
	private String time;
	private double price;
	private double volume;
	private String buyccy;
	private String sellccy;
	private double buyccyAmount;
	private double sellccyAmount;
	
	
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	public double getVolume() {
		return volume;
	}
	public void setVolume(double volume) {
		this.volume = volume;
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
	
	public JSONObject getJSON() throws ParseException {
		JSONObject jsonObject = new JSONObject();
		
		// Joins the formatted date, a space and the raw time text. For example, a date plus
		// "10:15:00" gives "<date> 10:15:00". If the time is null, the text "null" appears.
		jsonObject.put("datetime", SIDBUtil.formatToDate(this.getDate()) + " " + this.getTime());
		jsonObject.put("price", this.getPrice());
		jsonObject.put("volume", this.getVolume());
	
		// getMetaDataJSON always returns a new object, so "meta-data" is always included. The
		// object is built once for this check and again for the put.
		if(getMetaDataJSON()!=null){
			jsonObject.put("meta-data", this.getMetaDataJSON());
		}
		
		return jsonObject;
	}
	
	/**
	 * Pairs each currency amount with its code, giving buyvalue with buyccy and sellvalue with
	 * sellccy.
	 */
	private JSONObject getMetaDataJSON() throws ParseException {
		JSONObject metaObject = new JSONObject();
		
		metaObject.put("buyvalue", this.getBuyccyAmount());
		metaObject.put("buyccy", this.getBuyccy());
		metaObject.put("sellvalue", this.getSellccyAmount());
		metaObject.put("sellccy", this.getSellccy());
		
		return metaObject;
	}
}
