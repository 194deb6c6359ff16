package org.raltarix.dynatrace.plugin.monitor.grinder;

import com.dynatrace.diagnostics.pdk.Monitor;
import com.dynatrace.diagnostics.pdk.MonitorEnvironment;
import com.dynatrace.diagnostics.pdk.MonitorMeasure;
import com.dynatrace.diagnostics.pdk.Status;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.fluent.Request;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin to process data created by Grinder.
 * 
 */
public class RecordingData implements Monitor {

	private static final String TOTALS = "totals";
	private static final Logger log = Logger.getLogger(RecordingData.class.getName());
	private static final String METRIC_GROUP = "GrinderData";
	// measures we collect
	private static final String TOTAL_TESTS_EXECUTED = "TestsExecuted";
	private static final String TOTAL_ERROR_COUNT = "ErrorCount";
	private static final String TOTAL_RESPONSE_TIME = "TotalResponseTime";
	private static final String TOTAL_STD_DEV = "TotalStandardDeviation";
	private static final String TOTAL_TPS = "TotalTPS";
	private static final String TOTAL_PEAK_TPS = "TotalPeakTPS";
	/**
	 * Fixed positions in the "totals" array of the response: tests, errors, response time,
	 * standard deviation, TPS, peak TPS.
	 */
	private static final Integer POS_TESTS = 0;
	private static final Integer POS_ERROR_COUNT = 1;
	private static final Integer POS_RESPONSE_TIME = 2;
	private static final Integer POS_STD_DEVIATION = 3;
	private static final Integer POS_TPS = 4;
	private static final Integer POS_PEAK_TPS = 5;
	private URL url;
	private String host;


	/**
	 * Retrieve the host and the configuration url.
	 */
	@Override
	public Status setup(MonitorEnvironment env) throws Exception {
		try {
			host = env.getHost().getAddress();
			// The recording-data string is resolved against the configured base URL, so a relative
			// path is appended to the base's directory, while an absolute URL replaces the base
			// entirely.
			url = new URL(
					env.getConfigUrl("grinder.host.url"),
					env.getConfigString("grinder.recording.data"));
		} catch (MalformedURLException ex) {
			log.warning(ex.getMessage());
			// A base or path that cannot form a URL is reported as a configuration problem instead
			// of escaping setup.
			return new Status(Status.StatusCode.ErrorInternalConfigurationProblem, ex.getMessage());
		}
		return new Status(Status.StatusCode.Success);
	}


	/**
	 * Collect data from Grinder.
	 */
	@Override
	public Status execute(MonitorEnvironment env) throws Exception {
		// query the grinder server
		JSONObject data = getJSONMeasures();
		log.fine("Response: " + data.toString());
		// get the total array from the response and convert it to a Double array
		JSONArray totals = data.getJSONArray(TOTALS);
		// The totals array must hold at least six values, since positions 0 to 5 are read below; a
		// shorter array ends the call with an exception once a missing position is read, leaving the
		// measures set before it. getDouble also throws
		// if an entry is not numeric.
		Double stats[] = new Double[totals.length()];
		for (int i = 0; i < stats.length; i++) {
			stats[i] = totals.getDouble(i);
		}
		log.fine("The stats: " + Arrays.asList(stats));
		// get the measure and set the value
		Collection<MonitorMeasure> errors =
				env.getMonitorMeasures(METRIC_GROUP, TOTAL_ERROR_COUNT);
		// Each group is checked and filled in turn, so returning here or below leaves measures set
		// earlier in this call with their new values.
		if (errors == null) {
			return new Status(Status.StatusCode.ErrorInternal, "failed to get monitor measures");
		}
		for (MonitorMeasure measure : errors) {
			log.fine("Setting measure " + TOTAL_ERROR_COUNT);
			measure.setValue(stats[POS_ERROR_COUNT]);
		}
		// get the measure and set the value
		Collection<MonitorMeasure> tests =
				env.getMonitorMeasures(METRIC_GROUP, TOTAL_TESTS_EXECUTED);
		if (tests == null) {
			return new Status(Status.StatusCode.ErrorInternal, "failed to get "
					+ TOTAL_TESTS_EXECUTED + " monitor measures");
		}
		for (MonitorMeasure measure : tests) {
			log.fine("Setting measure " + TOTAL_TESTS_EXECUTED);
			measure.setValue(stats[POS_TESTS]);
		}
		// get the measure and set the value
		Collection<MonitorMeasure> rTime =
				env.getMonitorMeasures(METRIC_GROUP, TOTAL_RESPONSE_TIME);
		if (rTime == null) {
			return new Status(Status.StatusCode.ErrorInternal, "failed to get "
					+ TOTAL_RESPONSE_TIME + " monitor measures");
		}
		for (MonitorMeasure measure : rTime) {
			log.fine("Setting measure " + TOTAL_RESPONSE_TIME);
			measure.setValue(stats[POS_RESPONSE_TIME]);
		}
		// get the measure and set the value
		Collection<MonitorMeasure> stdDev =
				env.getMonitorMeasures(METRIC_GROUP, TOTAL_STD_DEV);
		if (stdDev == null) {
			return new Status(Status.StatusCode.ErrorInternal, "failed to get "
					+ TOTAL_STD_DEV + " monitor measures");
		}
		for (MonitorMeasure measure : stdDev) {
			log.fine("Setting measure " + TOTAL_STD_DEV);
			measure.setValue(stats[POS_STD_DEVIATION]);
		}
		// get the measure and set the value
		Collection<MonitorMeasure> tps = env.getMonitorMeasures(METRIC_GROUP, TOTAL_TPS);
		if (tps == null) {
			return new Status(Status.StatusCode.ErrorInternal, "failed to get "
					+ TOTAL_TPS + " monitor measures");
		}
		for (MonitorMeasure measure : tps) {
			log.fine("Setting measure " + TOTAL_TPS);
			measure.setValue(stats[POS_TPS]);
		}
		// get the measure and set the value
		Collection<MonitorMeasure> peakTPS =
				env.getMonitorMeasures(METRIC_GROUP, TOTAL_PEAK_TPS);
		if (peakTPS == null) {
			return new Status(Status.StatusCode.ErrorInternal, "failed to get "
					+ TOTAL_PEAK_TPS + " monitor measures");
		}
		for (MonitorMeasure measure : peakTPS) {
			log.fine("Setting measure " + TOTAL_PEAK_TPS);
			measure.setValue(stats[POS_PEAK_TPS]);
		}
		return new Status(Status.StatusCode.Success);
	}


	/**
	 * Nothing to release, since setup only stores a host and a URL.
	 */
	@Override
	public void teardown(MonitorEnvironment env) throws Exception {
	}


	/**
	 * GET the grinder data from the server.
	 * 
	 * @return - A JSON representation of the data.
	 * @throws ClientProtocolException - Error communicating with server
	 * @throws IOException - Error communicating with the server
	 * @throws URISyntaxException - Configured url is not valid
	 */
	private JSONObject getJSONMeasures() throws ClientProtocolException, IOException, URISyntaxException {
		// use of fluent api of HttpClient
		return Request.Get(url.toURI())
				.execute()
				.handleResponse(new ResponseHandler<JSONObject>() {
					@Override
					public JSONObject handleResponse(HttpResponse response) throws IOException {
						StatusLine statusLine = response.getStatusLine();
						// Any status other than 200, including other 2xx codes, becomes an
						// IOException that propagates out of execute.
						if (statusLine.getStatusCode() != 200) {
							throw new IOException(String.format("Unexepected response %s (%d) from server",
									statusLine.getReasonPhrase(),
									statusLine.getStatusCode()));
						}
						HttpEntity entity = response.getEntity();
						try {
							// Parse failures are wrapped as IOException so the handler reports
							// every failure through the one checked type it declares.
							return new JSONObject(EntityUtils.toString(entity));
						} catch (ParseException ex) {
							throw new IOException(ex);
						} catch (JSONException ex) {
							throw new IOException(ex);
						}
					}
				});
	}

}
