package com.ibm.sifs.services.pojo;

import java.sql.Timestamp;

import org.json.JSONObject;

import com.ibm.sifs.services.common.util.SIDBUtil;
import com.ibm.sifs.services.util.DashboardConstants;

/**
 * One market data point of a ticker. The trade chart shows it twice: getMarketDataJSON gives the
 * traded price and volume, getMarketDataPriceJSON the price band (mid point, high, low, open,
 * close). Both carry the time, formatted as MM/dd/yyyy HH:mm:ss like the trade evidence, and the
 * ticker.
 */
public class MarketData {

	private Timestamp dateTime;

	private String ticker;

	private double volume;

	private double price;

	private double midPoint;

	private double high;

	private double low;

	private double open;

	private double close;

	public void setDateTime(Timestamp dateTime) {
		this.dateTime = dateTime;
	}

	public void setTicker(String ticker) {
		this.ticker = ticker;
	}

	public void setVolume(double volume) {
		this.volume = volume;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setMidPoint(double midPoint) {
		this.midPoint = midPoint;
	}

	public void setHigh(double high) {
		this.high = high;
	}

	public void setLow(double low) {
		this.low = low;
	}

	public void setOpen(double open) {
		this.open = open;
	}

	public void setClose(double close) {
		this.close = close;
	}

	public JSONObject getMarketDataJSON() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(DashboardConstants.DATE_TIME, SIDBUtil.formatToTimestamp(this.dateTime));
		jsonObject.put(DashboardConstants.TRADE_TICKER, this.ticker);
		jsonObject.put(DashboardConstants.VOLUME, this.volume);
		jsonObject.put(DashboardConstants.PRICE, this.price);
		return jsonObject;
	}

	public JSONObject getMarketDataPriceJSON() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(DashboardConstants.DATE_TIME, SIDBUtil.formatToTimestamp(this.dateTime));
		jsonObject.put(DashboardConstants.TRADE_TICKER, this.ticker);
		jsonObject.put(DashboardConstants.PRICE, this.price);
		jsonObject.put(DashboardConstants.MID_POINT, this.midPoint);
		jsonObject.put(DashboardConstants.HIGH, this.high);
		jsonObject.put(DashboardConstants.LOW, this.low);
		jsonObject.put(DashboardConstants.OPEN, this.open);
		jsonObject.put(DashboardConstants.CLOSE, this.close);
		return jsonObject;
	}
}
