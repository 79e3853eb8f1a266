package com.ibm.sifs.ecomm.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * A surveillance policy from the policy service: its code, its category ("system" or "role"), the
 * feature names it asks for and, for role policies, the job roles it applies to.
 */
public class Policy implements Serializable {

	private static final long serialVersionUID = 1L;

	private String policyCode;
	private String policyCategory;
	private List<String> features;
	private List<String> roles;

	public void setPolicyCode(String policyCode) {
		this.policyCode = policyCode;
	}

	public void setPolicyCategory(String policyCategory) {
		this.policyCategory = policyCategory;
	}

	public List<String> getFeatures() {
		return features;
	}

	public void setFeatures(List<String> features) {
		this.features = features;
	}

	public void setRoles(List<String> roles) {
		this.roles = roles;
	}
}
