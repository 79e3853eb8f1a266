/*
 * Exposes REST endpoints under ecomm/policy that create, update, activate, deactivate and read
 * policies. Each handler opens a DB2 connection from SIDB2Connection in try-with-resources, hands
 * the SQL work to SIPolicyDB, and has the connection closed before the reply leaves. The create
 * and update endpoints first pass the body to SIPolicyUtil.validatePolicyJSON and then to
 * SIPolicyUtil.createPolicy to get a Policy. Every handler turns the checked exceptions it catches
 * into HTTP 500, with a ServiceResponse JSON body that carries the exception message.
 */
package com.ibm.sifs.service.data.policy;

import com.ibm.sifs.service.pojo.Policy;
import com.ibm.sifs.service.util.SIPolicyUtil;
import com.ibm.sifs.services.common.util.SIDB2Connection;
import com.ibm.sifs.services.common.util.SIException;
import com.ibm.sifs.services.common.util.ServiceResponse;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path("/ecomm/policy")
public class SIPolicyResource {
	private static final Logger LOG = Logger.getLogger(SIPolicyResource.class.getName());
	
	/**
	 * Service to create policy JSON into database. 
	 * 
	 * @param jsonContent
	 * @return
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response createPolicy(String jsonContent) {		
		// It is built before the try so that the success path and the catch block fill the same
		// response object.
		ServiceResponse response = new ServiceResponse();
		// Validation runs before the Policy is built and before a connection is opened, so if
		// validation throws, the database is not touched.
		try{				
			//validate policy JSON
			SIPolicyUtil.validatePolicyJSON(jsonContent);
			
			//create policy object which includes policy JSON
			Policy policy = SIPolicyUtil.createPolicy(jsonContent);
			
			//store policy details into database
			try (Connection con = SIDB2Connection.getConnection()) {
				// An unregistered job role in the policy comes out of this call as SQLException
				// and becomes a 500.
				SIPolicyDB.insertPolicy(con, policy);
			}

			response.setMessage("Success");
			response.setStatus(Status.OK.getStatusCode());
			return Response.ok(response.getJSON().toString()).build();
		}catch(IOException | SQLException | SIException e){
			LOG.log(Level.SEVERE, e.getMessage(), e);
			response.setMessage(e.getMessage());
			response.setStatus(Status.INTERNAL_SERVER_ERROR.getStatusCode());
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(response.getJSON().toString()).build();	
		}
		
	}
	
	/**
	 * Service to update policy JSON into database. 
	 * 
	 * @param jsonContent
	 * @return
	 */
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updatePolicy(String jsonContent) {		
		ServiceResponse response = new ServiceResponse();
		try{				
			//validate policy JSON
			SIPolicyUtil.validatePolicyJSON(jsonContent);
			
			//create policy object which includes policy JSON
			Policy policy = SIPolicyUtil.createPolicy(jsonContent);
						
			//update policy details in database
			int noOfRows;
			// The connection is closed as soon as the update returns, before the response is
			// built.
			try (Connection con = SIDB2Connection.getConnection()) {
				noOfRows = SIPolicyDB.updatePolicy(con, policy);
			}
			
			// Zero rows means no stored policy has the code taken from the body. NO_CONTENT is set
			// only inside the JSON body, while the HTTP reply is still 200 from Response.ok, so
			// the body status is what tells the two cases apart.
			if(noOfRows == 0) {
				response.setMessage("Policy doesn't exists for given code: "+policy.getPolicyCode()+" No rows updated in database.");
				response.setStatus(Status.NO_CONTENT.getStatusCode());
			}else {
				response.setMessage("Success");
				response.setStatus(Status.OK.getStatusCode());
			}
			
			return Response.ok(response.getJSON().toString()).build();
		}catch(IOException | SQLException | SIException e){
			LOG.log(Level.SEVERE, e.getMessage(), e);
			response.setMessage(e.getMessage());
			response.setStatus(Status.INTERNAL_SERVER_ERROR.getStatusCode());
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(response.getJSON().toString()).build();	
		}
		
	}
	
	
	/**
	 * Service to deactivate policy 
	 * 
	 * @param policyCode
	 * @return
	 */
	@PUT
	@Path("/deactivate/{policyCode}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deactivatePolicy(@PathParam("policyCode") String policyCode) {		
		ServiceResponse response = new ServiceResponse();
		// Only the path code is used and no body is read, so there is no validation step and
		// IOException is not caught here.
		try (Connection con = SIDB2Connection.getConnection()) {
			//deactivate policy
			int noOfRows = SIPolicyDB.deactivatePolicy(con, policyCode);

			// This follows the update convention: 0 rows gives NO_CONTENT in the body under an
			// HTTP 200.
			if(noOfRows == 0) {
				response.setMessage("Policy doesn't exists for given code: "+policyCode+" No rows updated in database.");
				response.setStatus(Status.NO_CONTENT.getStatusCode());
			}else {
				response.setMessage("Success");
				response.setStatus(Status.OK.getStatusCode());
			}
			
			return Response.ok(response.getJSON().toString()).build();
		}catch(SQLException | SIException e){
			LOG.log(Level.SEVERE, e.getMessage(), e);
			response.setMessage(e.getMessage());
			response.setStatus(Status.INTERNAL_SERVER_ERROR.getStatusCode());
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(response.getJSON().toString()).build();	
		}
		
	}
	
	
	/**
	 * Service to activate policy 
	 * 
	 * @param policyCode
	 * @return
	 */
	@PUT
	@Path("/activate/{policyCode}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response activatePolicy(@PathParam("policyCode") String policyCode) {		
		ServiceResponse response = new ServiceResponse();
		try (Connection con = SIDB2Connection.getConnection()) {
			//activate policy
			int noOfRows = SIPolicyDB.activatePolicy(con, policyCode);

			// When no row changes, this gives the same 200 reply with NO_CONTENT in its body as
			// deactivatePolicy.
			if(noOfRows == 0) {
				response.setMessage("Policy doesn't exists for given policy code: "+policyCode+" No rows updated in database.");
				response.setStatus(Status.NO_CONTENT.getStatusCode());
			}else {
				response.setMessage("Success");
				response.setStatus(Status.OK.getStatusCode());
			}
			
			return Response.ok(response.getJSON().toString()).build();
		}catch(SQLException | SIException e){
			LOG.log(Level.SEVERE, e.getMessage(), e);
			response.setMessage(e.getMessage());
			response.setStatus(Status.INTERNAL_SERVER_ERROR.getStatusCode());
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(response.getJSON().toString()).build();	
		}
		
	}	
	
	
	/**
	 * Service to get policy details for given code. 
	 * 
	 * @param policyCode
	 * @return
	 */
	@GET
	@Path("/{policyCode}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getPolicyByCode(@PathParam("policyCode") String policyCode) {		
		// This object is used only on the error path.
		ServiceResponse response = new ServiceResponse();
		// The stored JSON string becomes the body unchanged; when no policy has the code,
		// getPolicyJSON yields null and the reply is a 200 with no entity.
		try (Connection con = SIDB2Connection.getConnection()) {
			//fetch policy details from database
			return Response.status(Status.OK).entity(SIPolicyDB.getPolicyJSON(con, policyCode)).build();
		}catch(SQLException | SIException e){
			LOG.log(Level.SEVERE, e.getMessage(), e);
			response.setMessage(e.getMessage());
			response.setStatus(Status.INTERNAL_SERVER_ERROR.getStatusCode());
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(response.getJSON().toString()).build();	
		}
		
	}
		
	
	/**
	 * Service to get all policy details 
	 * 
	 * @return
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAllPolicies() {		
		ServiceResponse response = new ServiceResponse();
		// It returns the combined document from getAllPolicyJSON, and an empty table still gives
		// 200 with an empty array.
		try (Connection con = SIDB2Connection.getConnection()) {
			//fetch all policy details from database
			return Response.status(Status.OK).entity(SIPolicyDB.getAllPolicyJSON(con)).build();
		}catch(SQLException | SIException | IOException e){
			LOG.log(Level.SEVERE, e.getMessage(), e);
			response.setMessage(e.getMessage());
			response.setStatus(Status.INTERNAL_SERVER_ERROR.getStatusCode());
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(response.getJSON().toString()).build();	
		}
		
	}
}
