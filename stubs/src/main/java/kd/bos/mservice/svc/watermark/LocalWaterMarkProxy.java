// Stand-in for the watermark server: answers from the data file mservice/watermark.json.
package kd.bos.mservice.svc.watermark;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.watermark.WaterMark;
import kd.bos.stub.StubData;

/**
 * Watermarks set up per form ("forms": form id to watermark) and user names ("users": user id to
 * name). A template's "{user}" becomes the user's name (else id), "{date}" today as yyyy-MM-dd.
 */
public class LocalWaterMarkProxy implements IWaterMarkProxy {
	private static final String FILE = "mservice/watermark.json";

	@Override
	public WaterMark setWaterMarkText(WaterMark waterMark) {
		if (waterMark == null || waterMark.getTemplate() == null) {
			return waterMark;
		}
		String userId = RequestContext.get().getUserId();
		String user = StubData.read(FILE).path("users").path(String.valueOf(userId)).asText(userId);
		waterMark.setText(waterMark.getTemplate().replace("{user}", user)
				.replace("{date}", new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
		return waterMark;
	}

	@Override
	public WaterMark loadFromCache(String formId) {
		JsonNode node = StubData.read(FILE).path("forms").path(formId);
		return node.isObject() ? SerializationUtils.fromJsonString(node.toString(), WaterMark.class) : null;
	}
}
