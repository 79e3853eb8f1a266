/*
 * Posts one audit JSON array to the audit REST endpoint from a pool thread. The URL comes from
 * JNDI on each run, and the caller's token travels in the x-access-token header. Failures are
 * logged and not rethrown, so a failed post loses that record but leaves the pool thread running.
 */
package com.ibm.sifs.services.common.audit;

import com.ibm.sifs.services.common.util.SIJNDIManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

public class SIAuditRunnable implements Runnable
{
    private static final String CLASS_NAME = SIAuditRunnable.class.getName();
    
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    private String siAuditActionJSON;
    private String jwtToken;
    
    public SIAuditRunnable(String siAuditActionJSON, String jwtToken) {
        this.siAuditActionJSON = siAuditActionJSON;
        this.jwtToken = jwtToken;
    }
    
    public void run()
    {
        LOG.entering(CLASS_NAME, "run");
    	        
        URL url;
        HttpsURLConnection conn = null;

        try 
        {
        	url = new URL(SIJNDIManager.getValue("AUDIT_REST_POST_URL"));
        	// The cast needs an https URL; any other scheme throws ClassCastException, which the
        	// last catch logs.
        	conn = (HttpsURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("x-access-token", jwtToken);

            LOG.log(Level.FINE, "SIAuditRunnable siAuditActionJSON: " + siAuditActionJSON);

        	try (OutputStream os = conn.getOutputStream()) {
        		os.write(siAuditActionJSON.getBytes("UTF-8"));
        		os.flush();
        		// Reading the response code makes the connection send the body and wait for the
        		// reply; the code is only logged, not checked.
        		int responseCode = conn.getResponseCode();
        		
        		LOG.log(Level.FINE, "SIAuditRunnable POST response code: " + responseCode);
        	}
     
        } 
        catch (MalformedURLException e) 
        {
            LOG.log(Level.SEVERE, "Error in SIAuditRunnable. Wrong URL.", e);
        }
        catch (IOException e) 
        {
            LOG.log(Level.SEVERE, "Error in SIAuditRunnable. Failed to connect to server.", e);
        }
        catch (Exception e) 
        {
        	e.printStackTrace();
            LOG.log(Level.SEVERE, "Error in SIAuditRunnable.", e);
        }
        finally 
        {
        	// Runs on success and on every failure; conn is still null if the URL could not be
        	// built or opened.
        	if (conn != null)
        		conn.disconnect();
        }

    }
}
