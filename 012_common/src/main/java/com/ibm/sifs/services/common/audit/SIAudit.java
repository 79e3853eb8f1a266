/*
 * Builds an audit record for each audited HTTP call and hands it to a background pool for posting.
 * The filter calls auditRecord after the request has been served. createAuditRecord then finds the
 * level, type and subtype for the call by matching "METHOD_pathInfo" against the audit
 * configuration keys. It takes the user from the token's id claim and pairs a request entry with a
 * response entry that share those values. The two entries become one JSON array string, which an
 * SIAuditRunnable posts off the request thread.
 */
package com.ibm.sifs.services.common.audit;

import com.ibm.sifs.services.common.util.SIJNDIManager;
import com.ibm.sifs.services.common.util.SIUtil;
import com.ibm.websphere.security.jwt.JwtConsumer;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class SIAudit {

    private static final String CLASS_NAME = SIAudit.class.getName();
    
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    private static final String MULTIPART_FORMDATA_TYPE = "multipart/form-data"; //$NON-NLS-1$
    
    private SIAudit() {
        // Hide the constructor
    }
    
    /**
     * Read from JNDI on each call; the filter calls it once in init, so the flag it keeps holds
     * until the filter is initialised again.
     */
    public static boolean isAuditActive()
    {
        return SIJNDIManager.getBooleanValue("AUDIT_ACTIVE");
    }

    public static void auditRecord(SIRequestWrapper httpRequest, SIResponseWrapper httpResponse) throws IOException
    {

        // The record and the token are built here on the request thread, while the wrappers are
        // still usable; only the network post runs on the shared pool, so the response does not
        // wait for it.
        SIAuditConstants.SI_EXECUTOR_SERVICE.execute(new SIAuditRunnable(createAuditRecord(httpRequest, httpResponse), SIUtil.getJWTToken(httpRequest)));
    }

    private static String createAuditRecord(SIRequestWrapper httpRequest, SIResponseWrapper httpResponse) throws IOException
    {
        LOG.entering(CLASS_NAME, "createAuditRecord");
        
        SIAuditParams siAuditParams = getAuditParamsEnum(httpRequest);

        String uId = getUserName(httpRequest);
        
        String requestPayload = getRequestPayload(httpRequest);
        
        String responsePayload = httpResponse.getResponseBody();
        
        // Both entries carry the same level, type, subtype and user and differ only in payload;
        // the request entry goes first in the array.
        SIAuditAction requestAudit = new SIAuditAction(siAuditParams.getLevel().getLevelValue(), siAuditParams.getType().getTypeValue(), siAuditParams.getSubtype().getSubtypeValue(), uId, requestPayload);
        SIAuditAction responseAudit = new SIAuditAction(siAuditParams.getLevel().getLevelValue(), siAuditParams.getType().getTypeValue(), siAuditParams.getSubtype().getSubtypeValue(), uId, responsePayload);

        JSONArray auditJSONArray = new JSONArray();
        
        auditJSONArray.put(requestAudit.getJSON());
        auditJSONArray.put(responseAudit.getJSON());
        
        return auditJSONArray.toString();
    }

    private static SIAuditParams getAuditParamsEnum(SIRequestWrapper httpRequest)
    {
        LOG.entering(CLASS_NAME, "getAuditParamsEnum");
        
        String restAPI = null;

        SIAuditParams auditParamsEnum = null;

        try
        {

            // Keys are regular expressions matched against the whole of this string. For example,
            // a POST to /alerts/7 gives "POST_/alerts/7", which a key "POST_/alerts/.*" would
            // match; the first matching key ends the loop.
            restAPI = httpRequest.getMethod() + "_" + httpRequest.getPathInfo();
       
            //Get the audit params string value from the config properties file
            String auditParamsStr = null;

            LOG.log(Level.FINE, "In SIAudit: restAPI: " + restAPI);

            for (String restAPIKey : SIAuditConstants.AUDIT_PROPERTIES_KEYS)
            {
                if (restAPI.matches(restAPIKey))
                {
                    auditParamsStr = SIAuditConstants.AUDIT_PROPERTIES_FILE.getString(restAPIKey);
                    break;
                }
            }

            LOG.log(Level.FINE, "In SIAudit: auditParamsStr: " + auditParamsStr);

            // With no matching key auditParamsStr is still null and valueOf throws, as it also
            // does for a value that names no constant; both cases land in the catch and yield
            // INVALID_ACTION, so the method never returns null.
            auditParamsEnum = SIAuditParams.valueOf(auditParamsStr);
        }
        catch (Exception e)
        {
            LOG.log(Level.SEVERE, "Error in SIAudit: Failed to get the matching for: " + restAPI, e);
            auditParamsEnum = SIAuditParams.INVALID_ACTION;
        }
        return auditParamsEnum;
    }

    private static String getUserName(SIRequestWrapper httpRequest)
    {
        LOG.entering(CLASS_NAME, "getUserName");
        
        // The user is the id claim of the token that JWTJAXRSAuthFilter has validated, not a
        // cookie that the client sets itself.
        try
        {
            Object id = JwtConsumer.create("sifsConsumer").createJwt(SIUtil.getJWTToken(httpRequest)).getClaims().getAllClaims().get("id");
            if (id != null)
            {
                return id.toString();
            }
        }
        catch (Exception e)
        {
            // No valid token (a path that needs none): the call has no user.
        }

        // Fallback user when the token is absent, fails validation or has no id claim.
        return "SIFS User";
    }

    private static String getRequestPayload(SIRequestWrapper httpRequest) throws IOException
    {
        String requestPayload = null;

        String contentType = httpRequest.getContentType();

        // Multipart bodies are not copied into the record; only the request URI is kept, as it is
        // when the body is empty.
        boolean isMultiPart = (contentType != null && contentType.startsWith(MULTIPART_FORMDATA_TYPE));

        if (isMultiPart)
        {
            requestPayload = httpRequest.getRequestURI();
        }
        else
        {
            requestPayload = new String(httpRequest.getRequestBody());

            if (requestPayload == null || requestPayload.isEmpty())
            {
                requestPayload = httpRequest.getRequestURI();
            }
        }

        LOG.log(Level.FINE, "In SIAudit: requestPayload: " + requestPayload);
        
        return requestPayload;
    }

}
