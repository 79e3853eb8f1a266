// Stand-in for the usage-metering library: the metered product (persistent id and name) and its instance.
package com.ibm.license.metric;

public class SoftwareIdentity {

    private final String persistentId;
    private final String name;
    private final InstanceDetails instanceDetails;

    public SoftwareIdentity(String persistentId, String name, InstanceDetails instanceDetails) {
        this.persistentId = persistentId;
        this.name = name;
        this.instanceDetails = instanceDetails;
    }

    public String getPersistentId() {
        return persistentId;
    }

    public String getName() {
        return name;
    }

    public InstanceDetails getInstanceDetails() {
        return instanceDetails;
    }
}
