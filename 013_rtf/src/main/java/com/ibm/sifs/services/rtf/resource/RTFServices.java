/*
 * Exposes a PUT endpoint that removes one employee's records. It first checks the id for special
 * characters and looks up the party id. It then clears the party's Solr documents and then its
 * database rows. Failures become a 500 response whose body is the exception text.
 */
package com.ibm.sifs.services.rtf.resource;

import com.ibm.sifs.services.common.util.SIException;
import com.ibm.sifs.services.common.util.SIUtil;
import com.ibm.sifs.services.common.util.ServiceResponse;
import com.ibm.sifs.services.rtf.dao.RTFDBServices;
import com.ibm.sifs.services.rtf.dao.RTFSolrServices;
import com.ibm.sifs.services.rtf.pojo.Party;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path("/v1")
public class RTFServices
{
	private final static String CLASS_NAME = RTFServices.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);
	
	@PUT
	@Path("/removeparty/{employeeid}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response removeParty(@PathParam("employeeid") String employeeId) 
	{
		LOG.entering(CLASS_NAME, "removePartyFromDB", "Remove details of employee id: " + employeeId);

		ServiceResponse response = new ServiceResponse();

		try 
		{
			// Reject employee ids containing special characters
			SIUtil.validateNotToHaveSpecialCharacters(employeeId);
					
			// A result of 0 is taken as "no such employee", so nothing is removed and a 204 status
			// with a message is returned.
			long partyId = RTFDBServices.getPartyIdForEmployeeId(employeeId);
			
			if (partyId == 0)
			{
				LOG.log(Level.WARNING, "Employee doesn't exists for given id: " + employeeId);
				
		        response.setMessage("Employee doesn't exists for given id: " + employeeId);
		        response.setStatus(Response.Status.NO_CONTENT.getStatusCode());
			}
			else
			{
				try
				{
					// The party details are read before removeEmployeeDetails runs, because the
					// alert removal needs the Party object rather than just the id.
					Party partyObject = RTFDBServices.getPartyDetails(partyId);					
			        
			        RTFSolrServices.removeEmployeeDetailsForDocTypeParty(partyId);
			        RTFSolrServices.removeEmployeeDetailsForDocTypeAlert(partyObject);
				}
				catch (Exception ex)
				{
					// Any failure while reading details or removing from Solr returns here before
					// the database removal, so the database rows remain.
					LOG.log(Level.SEVERE, "Error while removing data from Solr. " + ex.getMessage(), ex);
					
					return Response.status(Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).entity(ex.toString()).build();
				}
				
				// Runs only after both Solr removals succeed.
				RTFDBServices.removeEmployeeDetails(partyId);
				
		        LOG.log(Level.INFO, "Employee details removed from database");
			}						
		} 
		catch (SQLException | SIException | ParseException e) 
		{
			// Covers the validation, the id lookup and the database removal, each of which can
			// throw these checked exceptions.
			LOG.log(Level.SEVERE, e.getMessage(), e);
			
			return Response.status(Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).entity(e.toString()).build();
		}
	
		return Response.status(response.getStatus()).type(MediaType.APPLICATION_JSON).entity(response.getJSON().toString()).build();
	}
}
