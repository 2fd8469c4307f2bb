package kd.bos.msgjet;

import kd.bos.service.ServiceFactory;

/**
 * Hands out the sender of the message server.
 */
public class MsgSendFactory {

	public static MsgSender getSender() {
		// Looks the sender up on each call; nothing is cached here.
		return ServiceFactory.getService(MsgSender.class);
	}
}
