package com.ibm.sifs.services.pojo;

import java.sql.Date;
import java.util.HashMap;

/**
 * One day of a party's behaviour: the emotion scores by name, the negative sentiment score and
 * the number of communications. The count reads 0 until set, and a null count is kept as 0.
 */
public class BehaviorProfile {

	private int partyId;

	private Date date;

	private HashMap<String, Double> emotions = new HashMap<String, Double>();

	private double negativeSentiScore;

	private int commCount = 0;

	public BehaviorProfile(int partyId) {
		this.partyId = partyId;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public HashMap<String, Double> getEmotions() {
		return emotions;
	}

	public void setEmotions(HashMap<String, Double> emotions) {
		this.emotions = emotions;
	}

	public double getNegativeSentiScore() {
		return negativeSentiScore;
	}

	public void setNegativeSentiScore(double negativeSentiScore) {
		this.negativeSentiScore = negativeSentiScore;
	}

	public int getCommCount() {
		return commCount;
	}

	public void setCommCount(Integer commCount) {
		this.commCount = (commCount == null) ? 0 : commCount.intValue();
	}
}
