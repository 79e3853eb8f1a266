package com.ibm.sifs.trade.framework.types;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * One risk evidence found by a risk indicator. It is a bean with one getter and setter pair per
 * property, because datasets of it are built with Encoders.bean; the property names (id, code,
 * partyId, tickers, side, evidenceTime, transactId, traderId, ...) are also the column names that
 * the indicators select and join on.
 */
public class RiskEvidence implements Serializable {

	/**
	 * Changing this value stops instances serialized earlier from being deserialized.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The ids are boxed so that "not set" is null. An evidence without a trade keeps a null
	 * transactId and so never joins a trade evidence, whose transactId is a primitive 0 when
	 * unset.
	 */
	private Long id;
	private Long partyId;
	private Long transactId;

	/**
	 * The model lookup code and risk indicator id joined by ":" once persisted.
	 */
	private String code;
	private String name;
	private String description;
	private String category;
	private String subCategory;
	private String source;
	private String side;
	private String evidenceType;
	private String commId;
	/**
	 * The ticker or tickers, as one string.
	 */
	private String tickers;
	private double score;
	/**
	 * Uses java.sql.Timestamp, so this field holds nanosecond precision.
	 */
	private Timestamp evidenceTime;
	/**
	 * Trader ids; the first one is the primary party.
	 */
	private List<String> traderId;
	/**
	 * Party id to role ("Primary" or "Secondary"). Null until set.
	 */
	private Map<Long, String> involvedParties;

	public RiskEvidence() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getPartyId() {
		return partyId;
	}

	public void setPartyId(Long partyId) {
		this.partyId = partyId;
	}

	public Long getTransactId() {
		return transactId;
	}

	public void setTransactId(Long transactId) {
		this.transactId = transactId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getSubCategory() {
		return subCategory;
	}

	public void setSubCategory(String subCategory) {
		this.subCategory = subCategory;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSide() {
		return side;
	}

	public void setSide(String side) {
		this.side = side;
	}

	public String getEvidenceType() {
		return evidenceType;
	}

	public void setEvidenceType(String evidenceType) {
		this.evidenceType = evidenceType;
	}

	public String getCommId() {
		return commId;
	}

	public void setCommId(String commId) {
		this.commId = commId;
	}

	public String getTickers() {
		return tickers;
	}

	public void setTickers(String tickers) {
		this.tickers = tickers;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public Timestamp getEvidenceTime() {
		return evidenceTime;
	}

	public void setEvidenceTime(Timestamp evidenceTime) {
		this.evidenceTime = evidenceTime;
	}

	public List<String> getTraderId() {
		return traderId;
	}

	public void setTraderId(List<String> traderId) {
		this.traderId = traderId;
	}

	public Map<Long, String> getInvolvedParties() {
		return involvedParties;
	}

	public void setInvolvedParties(Map<Long, String> involvedParties) {
		this.involvedParties = involvedParties;
	}
}
