package kd.bos.msgjet;

/**
 * Pushes messages to a client page over the message server (web socket).
 */
public interface MsgSender {

	/**
	 * Pushes the message (JSON text) to the page.
	 */
	void send(String pageId, String message);
}
