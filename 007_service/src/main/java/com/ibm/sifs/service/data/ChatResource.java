/*
 * Accepts a plain-text chat record over POST and publishes the body unchanged to the sifs.chat.in
 * Kafka topic through the shared producer. It publishes only when the first value of the source
 * header equals ACTIANCE, ignoring case and surrounding spaces. Every outcome returns a JSON
 * ServiceResponse. Success gives HTTP 200, while empty content, a missing or unknown source, or a
 * publish failure all give HTTP 500.
 */
package com.ibm.sifs.service.data;

import com.ibm.sifs.services.common.util.SIException;
import com.ibm.sifs.services.common.util.SIUtil;
import com.ibm.sifs.services.common.util.ServiceResponse;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * This class implements the /data/chat REST endpoint.
 * It inserts the incoming request in the specified Kafka topic.
 *
 */
@Path("/data/chat")
public class ChatResource {
	private final static Logger LOG = java.util.logging.Logger.getLogger(ChatResource.class.getName());

	public ChatResource() {
	}

	@POST 
	@Consumes({"text/plain"})
	@Produces({"application/json"})
	public Response publish(@Context UriInfo uriInfo, @Context HttpHeaders httpHeaders, String content) {
		LOG.log(Level.FINE,"Received request for ChatResource");
		long startResponseTime = System.nanoTime();
		ServiceResponse response = new ServiceResponse();
		// A null or zero-length body is rejected before the source header is looked at.
		if(content!=null && content.length()!=0) {
			try {
				//Validate and send message to Kafka
				List<String> sourceHeader = httpHeaders.getRequestHeader("source");
				if(sourceHeader!=null && !sourceHeader.isEmpty()) {
					if("ACTIANCE".equalsIgnoreCase(sourceHeader.get(0).trim())) {
						SIKafkaProducer.publishMessage("sifs.chat.in", content);
						response.setMessage("Success");
						response.setStatus(Response.Status.OK.getStatusCode());
						LOG.log(Level.INFO,"Successfully processed the input request!!");
						LOG.log(Level.INFO,"CDIS0003I E-Communication Record Ingested "+SIUtil.convertNanoToMillSecs(startResponseTime,System.nanoTime())+" milli seconds");
						// Success is the only early return; every rejection sets its message on
						// response and falls through to the shared 500 reply at the end.
						return Response.ok(response.getJSON().toString()).build();
					}else {
						LOG.log(Level.WARNING,"Incoming Source Header "+sourceHeader.get(0)+" is invalid!!");
						LOG.log(Level.INFO,"CDIS0004E Data Ingestion Error");
						response.setMessage("Source Undefined");
						response.setStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
					}
				}else {
					LOG.log(Level.WARNING,"Incoming Source Header is not defined!!");
					LOG.log(Level.INFO,"CDIS0004E Data Ingestion Error");
					response.setMessage("Source Undefined");
					response.setStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
				}
			} catch (SIException e) {
				LOG.log(Level.SEVERE,e.getMessage(),e);
				LOG.log(Level.SEVERE,"CDIS0004E Data Ingestion Error");
				response.setMessage(e.getMessage());
				response.setStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
			}
		}else {
			LOG.log(Level.WARNING,"Content value "+content);
			LOG.log(Level.INFO,"CDIS0004E Data Ingestion Error");
			response.setMessage("Invalid Content");
			response.setStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
		}
		// The response status field carries the code for the JSON body, but the HTTP status sent
		// here is 500 for every failure branch, whatever its cause.
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type("application/json").
				entity(response.getJSON().toString()).build();
	}

}
