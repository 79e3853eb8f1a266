// Stand-in for the usage-metering library: where metric records are written.
package com.ibm.license.metric;

public class LoggerConfiguration {

    private String outputDir;

    public void setOutputDir(String outputDir) {
        this.outputDir = outputDir;
    }

    public String getOutputDir() {
        return outputDir;
    }
}
