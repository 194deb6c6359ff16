// Stand-in for the host's PDK: the monitoring server is not rebuilt, and its PDK is in no registry.
package com.dynatrace.diagnostics.pdk;

/**
 * A measure of a metric, which the monitor sets on each run.
 */
public interface MonitorMeasure {

	void setValue(double value);
}
