package kd.bos.fileservice;

import kd.bos.service.ServiceFactory;

/**
 * Hands out the clients of the file servers.
 */
public class FileServiceFactory {

	/**
	 * The client of the server that keeps attachments.
	 */
	public static FileService getAttachmentFileService() {
		// Looked up anew on each call; no client is cached here.
		return ServiceFactory.getService(FileService.class);
	}
}
