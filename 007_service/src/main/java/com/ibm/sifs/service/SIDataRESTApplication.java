/*
 * Registers the data REST resource classes with the JAX-RS runtime and ties the shared Kafka
 * producer to the application's lifecycle. The container calls init after construction to start
 * the producer, and destroy before removal to close it. The chat and email resources publish
 * through that producer, so init has to succeed before they can send.
 */
package com.ibm.sifs.service;

import com.ibm.sifs.service.data.ChatResource;
import com.ibm.sifs.service.data.EmailResource;
import com.ibm.sifs.service.data.EmailTextResource;
import com.ibm.sifs.service.data.GetEcommApplicationStatus;
import com.ibm.sifs.service.data.SIKafkaProducer;
import com.ibm.sifs.service.data.policy.SIPolicyResource;
import com.ibm.sifs.services.common.util.SIException;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ws.rs.core.Application;

/**
 * This class manages registration of all REST endpoints under /data root path.
 *
 */
public class SIDataRESTApplication extends Application {
	private static final String CLASS_NAME = SIDataRESTApplication.class.getName();
	private final static Logger LOG = java.util.logging.Logger.getLogger(CLASS_NAME);

	/**
	 * Builds a new set on each call; a resource class left out of this set is not served by this
	 * application.
	 */
	public Set<Class<?>> getClasses() {
		Set<Class<?>> classes = new HashSet<Class<?>>();

		classes.add(EmailResource.class);
		classes.add(ChatResource.class);
		classes.add(EmailTextResource.class);
		classes.add(GetEcommApplicationStatus.class);
		classes.add(SIPolicyResource.class);

		return classes;
	}

	@PostConstruct
	public void init() throws Exception {	
		try {
			LOG.entering(CLASS_NAME,"Inside init() of SIDataRESTApplication");

			// Initialize Kafka producers now
			SIKafkaProducer.initializeProducer();

		} catch (SIException e) {
			LOG.log(Level.SEVERE,e.getMessage(),e);
			// Wraps the failure in a plain Exception so the error leaves the lifecycle callback
			// instead of being swallowed, and the producer is not left half set up.
			throw new Exception(e.getMessage(),e);
		}	
	}
	
	@PreDestroy
	public void destroy() {
		LOG.entering(CLASS_NAME,"Inside destroy() of SIDataRESTApplication");

		// Close all the Kafka producers now
		SIKafkaProducer.closeProducer();
	}
}
