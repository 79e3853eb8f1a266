package com.ibm.sifs.ecomm.pojo;

import java.io.Serializable;

/**
 * A party as read from the party master (id, names, contact points, job role) or as it takes part
 * in a risk indicator (id and role, "primary" or "participant"). The name is first and last name
 * joined by a space.
 */
public class Party implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long partyId;
	private String firstName;
	private String lastName;
	private String primaryContactPoint;
	private String alternateContactPoint;
	private String commType;
	private String jobRole;
	private String role;

	public Long getPartyId() {
		return partyId;
	}

	public void setPartyId(Long partyId) {
		this.partyId = partyId;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * Missing parts are left out, so a party with only a first name gives just that name.
	 */
	public String getPartyName() {
		StringBuilder name = new StringBuilder();
		if (firstName != null) {
			name.append(firstName.trim());
		}
		if (lastName != null && lastName.trim().length() > 0) {
			if (name.length() > 0) {
				name.append(' ');
			}
			name.append(lastName.trim());
		}
		return name.toString();
	}

	public String getPrimaryContactPoint() {
		return primaryContactPoint;
	}

	public void setPrimaryContactPoint(String primaryContactPoint) {
		this.primaryContactPoint = primaryContactPoint;
	}

	public void setAlternateContactPoint(String alternateContactPoint) {
		this.alternateContactPoint = alternateContactPoint;
	}

	public void setCommmType(String commType) {
		this.commType = commType;
	}

	public String getJobRole() {
		return jobRole;
	}

	public void setJobRole(String jobRole) {
		this.jobRole = jobRole;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}
}
