// Stand-in for the image server: answers from the data file mservice/image.json.
package kd.bos.mservice.image;

import java.util.Map;

import kd.bos.stub.StubData;

/**
 * The image settings, as the data file's object holds them.
 */
public class LocalImageService implements IImageService {

	@Override
	public Map<String, Object> getImageSetting() {
		return StubData.map(StubData.read("mservice/image.json"));
	}
}
