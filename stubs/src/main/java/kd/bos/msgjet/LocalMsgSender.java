// Stand-in for the message server that pushes messages to client pages over web sockets.
package kd.bos.msgjet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Keeps the messages pushed to each page in memory, and logs them.
 */
public class LocalMsgSender implements MsgSender {
	private static final Logger log = Logger.getLogger(LocalMsgSender.class.getName());
	private final Map<String, List<String>> sent = new ConcurrentHashMap<>();

	@Override
	public void send(String pageId, String message) {
		log.info("push to page " + pageId + ": " + message);
		sent.computeIfAbsent(pageId, k -> new ArrayList<>()).add(message);
	}

	/**
	 * The messages pushed to the page so far, oldest first.
	 */
	public List<String> getSent(String pageId) {
		return sent.getOrDefault(pageId, new ArrayList<>());
	}
}
