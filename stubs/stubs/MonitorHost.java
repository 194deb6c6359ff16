// Stand-in for the monitoring server that loads monitor plug-ins: a whole server program, not rebuilt.
// It does the host's part and no more: it reads plugin.xml, creates the monitor named there, hands it
// the configured properties and the declared measures, and runs it once.
package stubs;

import com.dynatrace.diagnostics.pdk.Monitor;
import com.dynatrace.diagnostics.pdk.MonitorEnvironment;
import com.dynatrace.diagnostics.pdk.MonitorMeasure;
import com.dynatrace.diagnostics.pdk.Status;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Host of the monitor declared in plugin.xml.
 */
public class MonitorHost implements MonitorEnvironment {

	public final Monitor monitor;
	private final Map<String, String> config = new HashMap<>();
	// "group/metric" of each declared metric, and the value of its measure
	private final Map<String, Double> values = new LinkedHashMap<>();


	/**
	 * Load plugin.xml, with each property's default overridden by a "key=value" argument.
	 */
	public MonitorHost(String... args) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(MonitorHost.class.getResourceAsStream("/plugin.xml"));
		XPath xpath = XPathFactory.newInstance().newXPath();
		NodeList nodes = (NodeList) xpath.evaluate("//configuration[@id=//monitor/@configid]/property",
				doc, XPathConstants.NODESET);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element property = (Element) nodes.item(i);
			config.put(property.getAttribute("key"), property.getAttribute("default"));
		}
		for (String arg : args) {
			String[] pair = arg.split("=", 2);
			config.put(pair[0], pair[1]);
		}
		nodes = (NodeList) xpath.evaluate("//metricgroup/metric", doc, XPathConstants.NODESET);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element metric = (Element) nodes.item(i);
			values.put(((Element) metric.getParentNode()).getAttribute("name") + "/"
					+ metric.getAttribute("name"), null);
		}
		monitor = (Monitor) Class.forName(xpath.evaluate("//monitor/@class", doc))
				.getDeclaredConstructor().newInstance();
	}


	/**
	 * Run setup, then execute once if setup succeeded, then teardown, and print the measures.
	 */
	public static void main(String[] args) throws Exception {
		MonitorHost host = new MonitorHost(args);
		if (step("setup", () -> host.monitor.setup(host)) == Status.StatusCode.Success) {
			step("execute", () -> host.monitor.execute(host));
		}
		step("teardown", () -> {
			host.monitor.teardown(host);
			return null;
		});
		host.values.forEach((key, value) -> System.out.println(key + " = " + value));
	}


	/**
	 * Print the status of a step, or its failure.
	 * 
	 * @return - The status code, or null if the step failed or returned no status.
	 */
	private static Status.StatusCode step(String name, Callable<Status> call) {
		try {
			Status status = call.call();
			if (status == null) {
				return null;
			}
			System.out.println(name + ": " + status.getStatusCode() + " "
					+ Objects.toString(status.getMessage(), ""));
			return status.getStatusCode();
		} catch (Exception ex) {
			System.out.println(name + " failed: " + ex);
			return null;
		}
	}


	/**
	 * @return - The value of the measure of a metric, or null if it is not set.
	 */
	public Double getMeasure(String group, String metric) {
		return values.get(group + "/" + metric);
	}

	@Override
	public Host getHost() {
		return () -> "localhost";
	}

	@Override
	public URL getConfigUrl(String key) throws MalformedURLException {
		return new URL(config.get(key));
	}

	@Override
	public String getConfigString(String key) {
		return config.get(key);
	}

	@Override
	public Collection<MonitorMeasure> getMonitorMeasures(String group, String metric) {
		String key = group + "/" + metric;
		return values.containsKey(key) ? Collections.singleton(value -> values.put(key, value)) : null;
	}
}
