package obnotor.util;

/**
 * Receives the debugging messages of the spelling checker and its dictionary manager.
 */
public interface Logger {

	/**
	 * Logs one message.
	 */
	void log(String message);
}
