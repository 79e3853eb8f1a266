package com.ibm.sifs.voice.services.pojo;

import org.json.JSONObject;

import com.ibm.sifs.voice.services.util.SIFSExportImportConstants;

/**
 * An entity type (lexicon) as served by the risk model service. getJSON writes it back under the
 * same keys that RMSService reads from each entry of that service's reply.
 */
public class Lexicon {

	private Long id;

	private String name;

	private String description;

	private String colorCode;

	private String category;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setColorCode(String colorCode) {
		this.colorCode = colorCode;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public JSONObject getJSON() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(SIFSExportImportConstants.ENTITY_ANNOTATIONS_KEY_ENTITY_TYPE_ID, this.getId());
		jsonObject.put(SIFSExportImportConstants.ENTITY_ANNOTATIONS_KEY_ENTITY_TYPE_NAME, this.getName());
		jsonObject.put("entitytypedesc", this.description);
		jsonObject.put("entitycolorcode", this.colorCode);
		jsonObject.put("entitytypecategory", this.getCategory());
		return jsonObject;
	}
}
