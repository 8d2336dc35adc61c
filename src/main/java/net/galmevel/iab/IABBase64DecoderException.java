package net.galmevel.iab;

/**
 * Exception thrown when encountering an invalid Base64 input character.
 */
public class IABBase64DecoderException extends Exception {
	private static final long serialVersionUID = 1L;

/**
 * Thrown by IABBase64.decode; Security turns it into IllegalArgumentException or false.
 */
public IABBase64DecoderException() {
    super();
  }

  public IABBase64DecoderException(String s) {
    super(s);
  }
}
