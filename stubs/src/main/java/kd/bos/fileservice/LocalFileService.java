// Stand-in for the attachment file server: serves the files of the classpath folder files/.
package kd.bos.fileservice;

import java.io.InputStream;

/**
 * Files read from the classpath folder "files/", by their path below it.
 */
public class LocalFileService implements FileService {

	@Override
	public InputStream getInputStream(String path) {
		String name = path.startsWith("/") ? path.substring(1) : path;
		return Thread.currentThread().getContextClassLoader().getResourceAsStream("files/" + name);
	}
}
