/*
 * Serializable holder for one party: a numeric id plus sets of names and contact points, filled
 * through setters and read back through getters.
 */
package com.ibm.sifs.services.rtf.pojo;

import java.io.Serializable;
import java.util.HashSet;

public class Party implements Serializable 
{
	private static final long serialVersionUID = 1L;
	
    private long partyId;
    /**
     * Both sets start null and the setters keep the caller's set itself, so later changes to that
     * set show through the getters.
     */
    private HashSet<String> partyName;
    private HashSet<String> contactPoint;
    
    public Party()
    {    	
    }
    
	public long getPartyId() {
		return partyId;
	}
	public void setPartyId(long partyId) {
		this.partyId = partyId;
	}
	public HashSet<String> getPartyName() {
		return partyName;
	}
	public void setPartyName(HashSet<String> partyName) {
		this.partyName = partyName;
	}
	public HashSet<String> getContactPoint() {
		return contactPoint;
	}
	public void setContactPoint(HashSet<String> contactPoint) {
		this.contactPoint = contactPoint;
	}
}
