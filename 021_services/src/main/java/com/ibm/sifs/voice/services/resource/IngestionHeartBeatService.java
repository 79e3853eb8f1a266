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
 * This service uses to expose the heart beat health of voice ingestion service.
 * If there is no error then message will be returned as "Success".
 *
 */
@Path("/voice/v1")
public class IngestionHeartBeatService {
	private final static String CLASS_NAME = IngestionHeartBeatService.class.getName();
	private final static Logger LOG = Logger.getLogger(CLASS_NAME);

	/**
	 * Liveness probe at /voice/v1/isServiceAlive. It does not touch Kafka, HDFS or the filesystem,
	 * so a 200 with {"message":"Success"} shows only that the web container answers. The error
	 * path returns a 500 whose body is the exception text.
	 */
	@GET
	@Path("/isServiceAlive")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getHeartBeat() {

		LOG.entering(CLASS_NAME, "getHeartBeat");

		try {

			JSONObject obj = new JSONObject();
			obj.put("message", "Success");

			return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON).entity(obj.toString()).build();

		} catch (Exception e) {
			LOG.log(Level.INFO, "Error occured at getHeartBeat() method", e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON)
					.entity(e.toString()).build();

		} finally {
			
			LOG.exiting(CLASS_NAME, "getHeartBeat");
		}

	}

}
