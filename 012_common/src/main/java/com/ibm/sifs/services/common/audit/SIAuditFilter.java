/*
 * Servlet filter that audits each HTTP call after it has been served. For an audited call it wraps
 * the request and response so both bodies can be read afterwards, runs the rest of the chain with
 * the wrappers, then passes them to SIAudit. Health and status URIs, non-HTTP calls and every call
 * while auditing is off pass straight through unwrapped.
 */
package com.ibm.sifs.services.common.audit;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SIAuditFilter implements Filter {
	
    private static final String CLASS_NAME = SIAuditFilter.class.getName();
    
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    /**
     * Set once in init; doFilter only reads it.
     */
    private boolean isAuditActive = false;

    public void init(FilterConfig filterConfig) throws ServletException {

    	isAuditActive = SIAudit.isAuditActive();
    }
    
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    	
		LOG.entering(CLASS_NAME, "doFilter");
		
    	if (request instanceof HttpServletRequest && response instanceof HttpServletResponse)
    	{
    		HttpServletRequest  httpRequest =  (HttpServletRequest)request;
    		HttpServletResponse httpResponse = (HttpServletResponse)response;
    		
			// get the request url
			String requestURI = httpRequest.getRequestURI();
			
			// Skip auditing when inactive and for isServiceAlive and status requests
    		if (!isAuditActive || requestURI.indexOf("/isServiceAlive") >= 0 || requestURI.indexOf("/Service/status") >= 0)  
    		{
    			chain.doFilter(request, response);
    		}
    		else
    		{
    			// The request wrapper reads the full body here, before the chain runs, so the
    			// resource can still read it and the audit sees the same bytes.
    			SIRequestWrapper requestWrapper = new SIRequestWrapper(httpRequest);
    			SIResponseWrapper responseWrapper = new SIResponseWrapper(httpResponse);

    			chain.doFilter(requestWrapper, responseWrapper);
    			
    			// Reached only when the chain returns normally, so the response copy is complete;
    			// if the chain throws, no record is made.
    			SIAudit.auditRecord(requestWrapper, responseWrapper);
    		}
    	}
    	else {
    		chain.doFilter(request, response);
    	}

    }
 
   @Override
	public void destroy() {
	}
}
