/*
 * Answers a GET on the Service/status path with a fixed JSON body from ServiceResponse, carrying
 * the message Success and status 200, so callers can check that the service is reachable; no state
 * is read or kept.
 */
package com.ibm.sifs.service.data;

import com.ibm.sifs.services.common.util.ServiceResponse;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

@Path("/Service/status")
public class GetEcommApplicationStatus {

    private static final String CLASS_NAME = GetEcommApplicationStatus.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);


    /**
     * Report that the application is up.
     *
     * @return
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response publish(@Context UriInfo uriInfo, @Context HttpHeaders httpheader) {
        LOG.log(Level.FINE, "Received request for GetEcommApplicatoin Status");
        ServiceResponse response = new ServiceResponse();
        response.setMessage("Success");
        response.setStatus(Status.OK.getStatusCode());
        // The status inside the JSON body and the HTTP status of the reply are both 200; getJSON
        // is turned into a string before it is handed to the builder.
        return Response.ok(response.getJSON().toString()).build();
    }

}
