// Stand-in for the host's PDK: the monitoring server is not rebuilt, and its PDK is in no registry.
package com.dynatrace.diagnostics.pdk;

/**
 * The outcome of a monitor's step.
 */
public class Status {

	public enum StatusCode {
		Success, ErrorInternal, ErrorInternalConfigurationProblem
	}

	private final StatusCode statusCode;
	private final String message;

	public Status(StatusCode statusCode) {
		this(statusCode, null);
	}

	public Status(StatusCode statusCode, String message) {
		this.statusCode = statusCode;
		this.message = message;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}

	public String getMessage() {
		return message;
	}
}
