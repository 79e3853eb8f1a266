/*
 * Holds one link between a source and a target communication entity, with a relation type and the
 * evidence behind it, and renders the link as JSON with each evidence item nested in an array. The
 * natural order of networks puts the one with the most evidence first.
 */
package com.ibm.sifs.services.pojo;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Network implements Comparable<Network> {
	
	private CommunicationEntity sourceEntity;
	private CommunicationEntity targetEntity;
	private String entityRelationType;
	/**
	 * Starts empty, so a network with no evidence still yields an empty "evidences" array. The
	 * getter hands back this same list, so callers that add to it change this network.
	 */
	private List<Evidence> evidenceList =   new ArrayList<Evidence>();
	
	public CommunicationEntity getSourceEntity() {
		return sourceEntity;
	}

	public void setSourceEntity(CommunicationEntity sourceEntity) {
		this.sourceEntity = sourceEntity;
	}

	public CommunicationEntity getTargetEntity() {
		return targetEntity;
	}

	public void setTargetEntity(CommunicationEntity targetEntity) {
		this.targetEntity = targetEntity;
	}

	public String getEntityRelationType() {
		return entityRelationType;
	}

	public void setEntityRelationType(String entityRelationType) {
		this.entityRelationType = entityRelationType;
	}

	public List<Evidence> getEvidenceList() {
		return evidenceList;
	}

	public void setEvidenceList(List<Evidence> evidenceList) {
		this.evidenceList = evidenceList;
	}
	
	/**
	 * Calls getJSON on both entities, so source and target must be set first or a
	 * NullPointerException follows. Evidence items keep their list order in the array.
	 */
	public JSONObject getJSON() throws ParseException, IOException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("source", this.getSourceEntity().getJSON());
		jsonObject.put("target", this.getTargetEntity().getJSON());
		jsonObject.put("entitytype", this.getEntityRelationType());
		
		JSONArray evidenceJSONArray = new JSONArray();
		for(Evidence evidence : this.getEvidenceList()){
			evidenceJSONArray.put(evidence.getJSON());
		}
		jsonObject.put("evidences", evidenceJSONArray);		
		
		return jsonObject;
	}

	/**
	 * Descending by evidence count: if this network has 5 items and the other has 3, the result is
	 * -1, so this one sorts first. Equal counts give 0.
	 */
	@Override
	public int compareTo(Network otherNetwork) {
		return otherNetwork.getEvidenceList().size()<this.getEvidenceList().size() ? -1 : otherNetwork.getEvidenceList().size()>this.getEvidenceList().size() ? 1 : 0;
	}
}
