// Stand-in for the host's PDK: the monitoring server is not rebuilt, and its PDK is in no registry.
package com.dynatrace.diagnostics.pdk;

/**
 * A monitor plug-in, which the host sets up, executes on each run and tears down.
 */
public interface Monitor {

	Status setup(MonitorEnvironment env) throws Exception;

	Status execute(MonitorEnvironment env) throws Exception;

	void teardown(MonitorEnvironment env) throws Exception;
}
