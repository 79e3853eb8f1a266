/*
 * Registers the voice ingestion and heartbeat resources with JAX-RS and ties the Kafka producer to
 * the application lifecycle. The producer is opened on startup and closed on shutdown, so every
 * request handled by the ingestion resource publishes through a producer that already exists.
 */
package com.ibm.sifs.voice.services;

import com.ibm.sifs.services.common.util.SIException;
import com.ibm.sifs.voice.services.resource.IngestionHeartBeatService;
import com.ibm.sifs.voice.services.resource.IngestionService;
import com.ibm.sifs.voice.services.resource.SIFSKafkaProducer;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ws.rs.core.Application;

public class SIFSVoiceApplication extends Application {

	private final static Logger LOG = Logger.getLogger(SIFSVoiceApplication.class.getName());

	/**
	 * Returns a new set naming exactly two resource classes; any resource class not added here is
	 * not served.
	 */
	@Override
	public Set<Class<?>> getClasses() {
		Set<Class<?>> classes = new HashSet<Class<?>>();
		classes.add(IngestionService.class);
		classes.add(IngestionHeartBeatService.class);
		return classes;
	}

	/**
	 * Any SIException from producer setup is logged and rethrown as a plain Exception, so startup
	 * fails instead of running without a producer.
	 */
	@PostConstruct
	public void init() throws Exception {
		try {
			LOG.log(Level.FINE, "Inside init() of SIFSVoiceApplication");
			LOG.log(Level.INFO, "VDIJ0001I Voice data ingestion service is running now");
			SIFSKafkaProducer.initializeProducer();
		} catch (SIException e) {
			LOG.log(Level.SEVERE, e.getMessage(), e);
			throw new Exception(e.getMessage(), e);
		}
	}

	/**
	 * Closes the shared producer opened in init().
	 */
	@PreDestroy
	public void destroy() {
		LOG.log(Level.FINE, "Inside destroy() of SIFSVoiceApplication");
		LOG.log(Level.INFO, "VDIJ0002I Voice data ingestion service is shutting down");
		SIFSKafkaProducer.closeProducer();
	}
}
