package com.ibm.sifs.services.pojo;

/**
 * A ticker of an alert with its asset class. Both stay null until set, and Alert skips null
 * values when it joins them.
 */
public class Ticker {

	private String ticker;

	private String assetClass;

	public String getTicker() {
		return ticker;
	}

	public void setTicker(String ticker) {
		this.ticker = ticker;
	}

	public String getAssetClass() {
		return assetClass;
	}

	public void setAssetClass(String assetClass) {
		this.assetClass = assetClass;
	}
}
