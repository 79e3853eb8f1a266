/*
 * A GET endpoint at isServiceAlive that reports whether the service can answer at all. It reads no
 * state and calls nothing outside itself.
 */
package com.ibm.sifs.voice.services.resource;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.json.JSONObject;

@Path("/")
public class Cloud9AdaptorHeartBeatService {

	private static final String CLASS_NAME = Cloud9AdaptorHeartBeatService.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);

	/**
	 * This service method is use to check Cloud9 adaptor application is available or not.
	 * 
	 * @return
	 */
	@GET
	@Path("/isServiceAlive")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getHeartBeat() {

		LOG.entering(CLASS_NAME, "getHeartBeat");
		try {
			JSONObject obj = new JSONObject();
			// The status field repeats the HTTP code, 200, so a client can check liveness from the
			// body alone.
			obj.put("status", Status.OK.getStatusCode());
			obj.put("message", "Success");

			// A successful call returns a body such as {"status":200,"message":"Success"}. The key
			// order depends on JSONObject and is not fixed.
			return Response.status(Status.OK).type(MediaType.APPLICATION_JSON).entity(obj.toString()).build();
		} catch (Exception e) {
			LOG.log(Level.INFO, "Error occured at getHeartBeat() method", e);
			// On failure the body is the exception's toString text, for example its class name and
			// message, not a JSON object.
			return Response.status(Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).entity(e.toString())
					.build();
		} finally {
			// This runs on the success path and the error path, so each entering trace has a
			// matching exiting trace.
			LOG.exiting(CLASS_NAME, "getHeartBeat");
		}

	}
}
