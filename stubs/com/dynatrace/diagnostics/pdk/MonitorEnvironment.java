// Stand-in for the host's PDK: the monitoring server is not rebuilt, and its PDK is in no registry.
package com.dynatrace.diagnostics.pdk;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

/**
 * What the host hands a monitor: its host, its configured properties and its measures.
 */
public interface MonitorEnvironment {

	/**
	 * The host the monitor runs against.
	 */
	interface Host {
		String getAddress();
	}

	Host getHost();

	URL getConfigUrl(String key) throws MalformedURLException;

	String getConfigString(String key);

	/**
	 * @return - The measures of the metric, or null if the monitor declares no such metric.
	 */
	Collection<MonitorMeasure> getMonitorMeasures(String group, String metric);
}
