package net.galmevel.cloud.parse;

import android.content.Context;

import net.galmevel.R;

/**
 * Turns the text of a Parse error into a message for the user.
 */
public class ParseError {
	// the class in front of the message, as in "com.parse.ParseRequest$ParseRequestException: "
	private static final String PARSE_EXCEPTION_PREFIX = "^com\\.parse\\.[\\w$.]*Exception: ";
	// the SDK's message when the server cannot be reached
	private static final String IO_FAILURE = "i/o failure";

	/**
	 * Drops the exception class in front of the server's message and replaces a network failure
	 * with the no-connection message. A message already fixed comes back unchanged.
	 */
	public static String fixMessage(Context context, String message) {
		if (message == null) {
			return context.getString(R.string.error);
		}
		message = message.replaceFirst(PARSE_EXCEPTION_PREFIX, "");
		if (message.startsWith(IO_FAILURE)) {
			message = context.getString(R.string.message_cloud_no_connection);
		}
		return message;
	}
}
