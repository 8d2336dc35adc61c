package net.galmevel.cloud;

/**
 * A cloud operation failed; the message is already readable and is shown to the user as it is.
 */
public class WithUserMessageException extends Exception {
	private static final long serialVersionUID = 4862713027145938711L;

	public WithUserMessageException(String message) {
		super(message);
	}
}
