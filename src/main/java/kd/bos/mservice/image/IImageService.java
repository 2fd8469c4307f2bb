package kd.bos.mservice.image;

import java.util.Map;

/**
 * The image server.
 */
public interface IImageService {

	/**
	 * The image settings the client needs (size limits, compression, ...), as config entries.
	 */
	Map<String, Object> getImageSetting();
}
