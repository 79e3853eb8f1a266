// Stand-in for the usage-metering library: appends one line per logged metric to
// <outputDir>/<persistentId>_usage.log (UTF-8, tab-separated key=value fields, times in ISO-8601 UTC).
// It only records usage; it checks and enforces nothing.
package com.ibm.license.metric;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Date;

public class LicenseMetricLogger {

    private static volatile LoggerConfiguration configuration;

    private final SoftwareIdentity identity;
    private final String outputDir;

    private LicenseMetricLogger(SoftwareIdentity identity, String outputDir) {
        this.identity = identity;
        this.outputDir = outputDir;
    }

    /** Sets the configuration that loggers obtained afterwards write with. */
    public static void setLoggerConfiguration(LoggerConfiguration loggerConfiguration) {
        configuration = loggerConfiguration;
    }

    /** A logger for the identity, writing to the output folder configured at this moment. */
    public static LicenseMetricLogger getLogger(SoftwareIdentity softwareIdentity) {
        LoggerConfiguration current = configuration;
        return new LicenseMetricLogger(softwareIdentity, current == null ? null : current.getOutputDir());
    }

    public void log(Metric metric) throws MetricPersistenceException {
        if (metric == null) {
            throw new MetricPersistenceException("No metric to log");
        }
        if (identity == null || identity.getPersistentId() == null || identity.getPersistentId().isEmpty()) {
            throw new MetricPersistenceException("No software identity to log the metric for");
        }
        if (outputDir == null || outputDir.trim().isEmpty()) {
            throw new MetricPersistenceException("No output folder configured for metric records");
        }
        InstanceDetails instance = identity.getInstanceDetails();
        String line = "loggedAt=" + new Date().toInstant()
                + "\tpersistentId=" + identity.getPersistentId()
                + "\tname=" + clean(identity.getName())
                + "\tinstance=" + clean(instance == null ? null : instance.getInstancePath())
                + "\ttype=" + clean(metric.getType())
                + "\tsubType=" + clean(metric.getSubType())
                + "\tvalue=" + metric.getValue()
                + "\tstart=" + (metric.getStart() == null ? "" : metric.getStart().toInstant())
                + "\tend=" + (metric.getEnd() == null ? "" : metric.getEnd().toInstant())
                + System.lineSeparator();
        try {
            Path dir = Paths.get(outputDir);
            Files.createDirectories(dir);
            Path file = dir.resolve(identity.getPersistentId().replaceAll("[^A-Za-z0-9._-]", "_") + "_usage.log");
            synchronized (LicenseMetricLogger.class) {
                Files.write(file, line.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
            }
        } catch (IOException | RuntimeException e) {
            throw new MetricPersistenceException("Could not write the metric record to " + outputDir + ": " + e.getMessage(), e);
        }
    }

    private static String clean(String text) {
        return text == null ? "" : text.replaceAll("[\\t\\r\\n]", " ");
    }
}
