/*
 * A JAX-RS application that registers the adaptor's REST resources and logs a message when the
 * container starts it and another when it stops it. The container calls getClasses to learn which
 * resource classes to serve. It calls init after constructing the application and destroy before
 * discarding it.
 */
package com.ibm.sifs.voice.services;

import com.ibm.sifs.voice.services.resource.Cloud9AdaptorHeartBeatService;
import com.ibm.sifs.voice.services.resource.Cloud9AdaptorService;
import com.ibm.sifs.voice.services.util.SIFSCloud9AdaptorConstants;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ws.rs.core.Application;

public class SIFSCloud9AdaptorVoiceApplication extends Application {

	private static final Logger LOG = Logger.getLogger(SIFSCloud9AdaptorVoiceApplication.class.getName());

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.ws.rs.core.Application#getClasses()
	 */
	@Override
	public Set<Class<?>> getClasses() {
		// A fresh set is built on each call. Because classes rather than instances are returned,
		// the JAX-RS runtime creates the resources itself, which by default means one new instance
		// per request.
		Set<Class<?>> classes = new HashSet<>();
		classes.add(Cloud9AdaptorService.class);
		classes.add(Cloud9AdaptorHeartBeatService.class);
		return classes;
	}

	/**
	 * Initialization Process
	 */
	@PostConstruct
	public void init() {
		LOG.log(Level.FINE, "Inside init() of SIFSCloud9AdaptorVoiceApplication");
		// Logged at INFO, unlike the FINE trace line above, so that start-up shows in a log kept
		// at the usual level.
		LOG.log(Level.INFO, SIFSCloud9AdaptorConstants.VOICE_CLOUD9_ADAPTOR_SERVICE_RUNNING_ID);
	}

	/**
	 * Shutdown Process
	 */
	@PreDestroy
	public void destroy() {
		LOG.log(Level.FINE, "Inside destroy() of SIFSCloud9AdaptorVoiceApplication");
		LOG.log(Level.INFO, SIFSCloud9AdaptorConstants.VOICE_CLOUD9_ADAPTOR_SERVICE_SHUTDOWN_ID);
	}
}
