/*
 * Carries a Cloud.CloudResult code and an optional message from cloud calls, and combines both in
 * toString().
 */
package net.galmevel.cloud;

/**
 * Package: net.galmevel.cloud
 * Class: ConnectionException
 * <br />
 * Exception thrown by Class {@link Cloud}.
 *
 */
public class ConnectionException extends Exception {
	private static final long serialVersionUID = 3535885778469047455L;
	public Cloud.CloudResult result;
	String message;
	/**
	 * No-argument super(), so Throwable.getMessage() returns null and the text lives only in the
	 * field.
	 */
	public ConnectionException(Cloud.CloudResult result, String message) {
		super();
		this.result = result;
		this.message = message;
	}
	public String toString() {
		String str;
		if (message == null) str = "";
		else str = message;
		// A null or unlisted result becomes UNKNOWN_ERROR; NO_LOGIN with message "x" gives
		// "Cloud.ConnectionException NO_LOGIN x".
		if (result == Cloud.CloudResult.NO_AWS) 						str = "Cloud.ConnectionException NO_AWS " + str;
		else if (result == Cloud.CloudResult.NO_INTERNET)				str = "Cloud.ConnectionException NO_INTERNET " + str;
		else if (result == Cloud.CloudResult.NO_LOGIN)					str = "Cloud.ConnectionException NO_LOGIN " + str;
		else if (result == Cloud.CloudResult.USER_UNKNOWN)				str = "Cloud.ConnectionException USER_UNKNOWN " + str;
		else if (result == Cloud.CloudResult.USER_NOT_VERIFIED)			str = "Cloud.ConnectionException USER_NOT_VERIFIED " + str;
		else 															str = "Cloud.ConnectionException UNKNOWN_ERROR " + str;
		return str;
	}
}
