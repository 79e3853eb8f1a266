// Stand-in for the usage-metering library: a metric record could not be written.
package com.ibm.license.metric;

public class MetricPersistenceException extends Exception {

    private static final long serialVersionUID = 1L;

    public MetricPersistenceException(String message) {
        super(message);
    }

    public MetricPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
