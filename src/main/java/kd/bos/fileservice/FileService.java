package kd.bos.fileservice;

import java.io.InputStream;

/**
 * A client of the file server.
 */
public interface FileService {

	/**
	 * The content of the file at path, or null when there is none.
	 */
	InputStream getInputStream(String path);
}
