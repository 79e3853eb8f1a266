/*
 * Creates a JWT for the FCI platform from the fci_user and fci_role properties through FciJwt;
 * main shows the property keys used by callers.
 */
package com.ibm.sifs.trade.framework.utils;

import com.ibm.fci.jwt.FciJwt;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Simple utility class for REST client
 */
public class RestClientUtil{
	
	private static final String CLASS_NAME = RestClientUtil.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);

	
	/**
	 * Every used member is static, so this package-private constructor is never needed by callers.
	 */
	RestClientUtil(){}
	
	public static void main(String [] args){
		HashMap<String,String> props= new HashMap<String,String>();
		props.put("fci_host","203.0.113.10");
		props.put("fci_port","4010");
		props.put("fci_passsword","<FCI_USERNAME>");
		props.put("fci_user","<FCI_PASSWORD>");
		props.put("fci_security_auth_url", "https://203.0.113.10:4010/security-auth/api/v1.0/login/ldap?username=<FCI_USERNAME>&password=<FCI_PASSWORD>");
		
		getJWTGeneratedToken(props);
		props.put("fci_port","9443");
		props.put("prop_rms_uri","/RMSModelServices/riskmodel/all");
	}
	
	/**
	 * Returns null when token creation throws, after logging the error at SEVERE, so callers must
	 * check for null.
	 */
	public static String getJWTGeneratedToken(Map<String, String> properties) {
        String token = null;
        try {
                String user=properties.get("fci_user");
                // If fci_role is absent, a null role is passed on to FciJwt.
                String role=properties.get("fci_role");
                token = new FciJwt(user, role).getToken();
        }catch (Exception e) {            
        	LOG.log(Level.SEVERE, "Error occured in getJWTGeneratedToken: " + e.getMessage(), e);
        }
        return token;
    }
}
