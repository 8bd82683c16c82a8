// Stand-in for the host platform: objects to JSON text and back.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

	private SerializationUtils() {
	}

	public static String toJsonString(Object object) {
		return JSON.toJSONString(object);
	}

	public static <T> T fromJsonString(String text, Class<T> type) {
		return JSON.parseObject(text, type);
	}
}
