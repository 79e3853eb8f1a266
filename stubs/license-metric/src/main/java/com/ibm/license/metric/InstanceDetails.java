// Stand-in for the usage-metering library: where the metered software instance is installed.
package com.ibm.license.metric;

public class InstanceDetails {

    private final String instancePath;

    public InstanceDetails(String instancePath) {
        this.instancePath = instancePath;
    }

    public String getInstancePath() {
        return instancePath;
    }
}
