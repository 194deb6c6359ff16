/*
 * Tests the monitor end to end over HTTP. Each test writes a totals array into a temporary JSON
 * file and serves it from a local console on a free port. It then points the monitor's host URL
 * and recording path at that console. Setup must succeed before execute runs, and the console is
 * stopped after each test.
 */
package org.raltarix.dynatrace.plugin.monitor.grinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dynatrace.diagnostics.pdk.Status.StatusCode;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.GrinderConsole;
import stubs.MonitorHost;

/**
 * Runs the monitor through the host stand-in against the Grinder console stand-in.
 */
public class RecordingDataTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Set by setup so stopConsole can stop it; stays null in tests that serve nothing.
	 */
	private HttpServer console;

	/**
	 * Serve the totals and set up the monitor to read them from the path.
	 */
	private MonitorHost setup(String totals, String path) throws Exception {
		Path file = folder.newFile().toPath();
		Files.write(file, ("{\"totals\":" + totals + "}").getBytes("UTF-8"));
		// Port 0 takes any free port, which is read back through getAddress to build the host URL.
		console = GrinderConsole.start(0, file);
		MonitorHost host = new MonitorHost("grinder.recording.data=" + path,
				"grinder.host.url=http://localhost:" + console.getAddress().getPort() + "/");
		assertEquals(StatusCode.Success, host.monitor.setup(host).getStatusCode());
		return host;
	}

	@After
	public void stopConsole() {
		if (console != null) {
			console.stop(0);
		}
	}

	@Test
	public void setsEachMeasureFromItsPosition() throws Exception {
		// The seventh total, 99, feeds no measure; the six before it map in order to the metrics
		// below.
		MonitorHost host = setup("[120,3,42.5,6.25,12.0,20.0,99]", "recording/data");
		assertEquals(StatusCode.Success, host.monitor.execute(host).getStatusCode());
		String[] metrics = {"TestsExecuted", "ErrorCount", "TotalResponseTime", "TotalStandardDeviation",
				"TotalTPS", "TotalPeakTPS"};
		double[] expected = {120, 3, 42.5, 6.25, 12, 20};
		for (int i = 0; i < metrics.length; i++) {
			// Delta 0 demands exact values, so 12.0 must arrive as 12.
			assertEquals(metrics[i], expected[i], host.getMeasure("GrinderData", metrics[i]), 0);
		}
	}

	@Test
	public void setupReportsAHostUrlThatIsNoUrl() throws Exception {
		MonitorHost host = new MonitorHost("grinder.host.url=localhost:6373");
		assertEquals(StatusCode.ErrorInternalConfigurationProblem, host.monitor.setup(host).getStatusCode());
	}

	@Test
	public void executeFailsOnAPathNotServed() throws Exception {
		// The console serves only /recording/data, so this path gets a 404, which execute raises
		// as an IOException naming the code.
		MonitorHost host = setup("[120,3,42.5,6.25,12.0,20.0]", "recording/other");
		assertTrue(assertThrows(IOException.class, () -> host.monitor.execute(host)).getMessage().contains("(404)"));
	}

	@Test(expected = ArrayIndexOutOfBoundsException.class)
	public void executeFailsOnFewerThanSixTotals() throws Exception {
		// Three totals where six are read by position.
		MonitorHost host = setup("[120,3,42.5]", "recording/data");
		host.monitor.execute(host);
	}
}
