// Stand-in for the container framework's Codec: value conversion through Jackson.
package pridalia.ubsi.common;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class Codec {
	static final ObjectMapper Mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static Object toType(Object value, Class type) {
		if (value == null || type.isInstance(value))
			return value;
		return Mapper.convertValue(value, type);
	}
}
