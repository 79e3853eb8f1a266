package com.ibm.sifs.service.pojo;

import java.util.List;

/**
 * A policy as stored in the policy table: its code, name, category, sub category, description,
 * status, the raw policy JSON text and the job roles it applies to. Roles stay null until set.
 */
public class Policy {

	private String policyCode;
	private String policyName;
	private String policyJSON;
	private String policyCategory;
	private String policySubCategory;
	private String policyDescription;
	private int policyStatus;
	private List<String> roles;

	public String getPolicyCode() {
		return policyCode;
	}

	public void setPolicyCode(String policyCode) {
		this.policyCode = policyCode;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getPolicyJSON() {
		return policyJSON;
	}

	public void setPolicyJSON(String policyJSON) {
		this.policyJSON = policyJSON;
	}

	public String getPolicyCategory() {
		return policyCategory;
	}

	public void setPolicyCategory(String policyCategory) {
		this.policyCategory = policyCategory;
	}

	public String getPolicySubCategory() {
		return policySubCategory;
	}

	public void setPolicySubCategory(String policySubCategory) {
		this.policySubCategory = policySubCategory;
	}

	public String getPolicyDescription() {
		return policyDescription;
	}

	public void setPolicyDescription(String policyDescription) {
		this.policyDescription = policyDescription;
	}

	public int getPolicyStatus() {
		return policyStatus;
	}

	public void setPolicyStatus(int policyStatus) {
		this.policyStatus = policyStatus;
	}

	public List<String> getRoles() {
		return roles;
	}

	public void setRoles(List<String> roles) {
		this.roles = roles;
	}
}
