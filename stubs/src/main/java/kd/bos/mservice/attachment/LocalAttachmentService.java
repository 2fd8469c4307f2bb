// Stand-in for the attachment server: answers from the data file mservice/attachment.json.
package kd.bos.mservice.attachment;

import java.util.Map;

import kd.bos.stub.StubData;

/**
 * The attachment settings, as the data file's object holds them.
 */
public class LocalAttachmentService implements IAttachmentService {

	@Override
	public Map<String, Object> getAttSetting() {
		return StubData.map(StubData.read("mservice/attachment.json"));
	}
}
