/*
 * Liveness probe for the voice REST service. A GET on /voice/v1/isServiceAlive builds a fixed JSON
 * message without touching any other service or store, so a 200 reply shows only that the web
 * layer is up.
 */
package com.ibm.sifs.voice.services.resource;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * Provides a Service Interface to get the health beat of Voice REST Service
 */
@Path("/voice/v1")
public class DataServiceHeartBeatService {
	
	private static final String CLASS_NAME = DataServiceHeartBeatService.class.getName();

	private static final Logger LOG = Logger.getLogger(CLASS_NAME);
	
	
	/**
	 * Normally returns 200 with {"message":"Success"}; an exception while building the reply is
	 * logged and returned as a 500 whose body is the exception text.
	 */
	@GET
	@Path("/isServiceAlive")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getHeartBeat() {
		LOG.entering(CLASS_NAME, "getHeartBeat");
		
		try {
			
			JSONObject obj = new JSONObject();
			obj.put("message", "Success");
			
			return Response.status(javax.ws.rs.core.Response.Status.OK).type(MediaType.APPLICATION_JSON)
					.entity(obj.toString()).build();

		} catch (Exception e) {

			LOG.log(Level.INFO, "Error occured at getHeartBeat() method", e);

			return Response.status(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR)
					.type(MediaType.APPLICATION_JSON).entity(e.toString()).build();
		} finally {

			LOG.exiting(CLASS_NAME, "getHeartBeat");
		}

	}

}
