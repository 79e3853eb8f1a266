/*
 * Registers the JAX-RS resource classes that make up the voice export/import service, and logs a
 * message when the container starts the application and when it stops it.
 */
package com.ibm.sifs.voice.services;

import com.ibm.sifs.voice.services.resource.BulkExportService;
import com.ibm.sifs.voice.services.resource.DataServiceHeartBeatService;
import com.ibm.sifs.voice.services.resource.ExportService;
import com.ibm.sifs.voice.services.resource.ImportService;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ws.rs.core.Application;

public class SIFSExportImportVoiceApplication extends Application {

    private static final Logger LOG = Logger.getLogger(SIFSExportImportVoiceApplication.class
            .getName());

    @Override
    public Set<Class<?>> getClasses() {

        // A new set is built on every call. Because this set is not empty, the runtime serves only
        // the classes listed here, so any resource class left out is not exposed.
        Set<Class<?>> classes = new HashSet<Class<?>>();

        // Add all resources here
        classes.add(ExportService.class);
        classes.add(ImportService.class);
        classes.add(DataServiceHeartBeatService.class);
        classes.add(BulkExportService.class);

        return classes;
    }

    /**
     * The container runs this once, after it creates the application and before any request.
     */
    @PostConstruct
    public void init() {
        LOG.log(Level.FINE, "Inside init() of SIFSExportImportVoiceApplication");

        LOG.log(Level.INFO, "VDSJ0001I Voice data service is running now");
    }

    /**
     * Runs once, when the container takes the application out of service.
     */
    @PreDestroy
    public void destroy() {
        LOG.log(Level.FINE, "Inside destroy() of SIFSExportImportVoiceApplication");
        LOG.log(Level.INFO, "VDSJ0002I Voice data service is shutting down");
    }

}
