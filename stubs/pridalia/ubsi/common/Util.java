// Stand-in for the container framework's Util.
package pridalia.ubsi.common;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pridalia.ubsi.annotation.USNote;

public class Util {
	public static Map<String, Map<String, String>> getUSNotes(Class[] classes) {
		Map<String, Map<String, String>> models = new LinkedHashMap<>();
		for (Class c : classes) {
			Map<String, String> notes = new LinkedHashMap<>();
			for (Field f : c.getDeclaredFields()) {
				USNote note = f.getAnnotation(USNote.class);
				if (note != null)
					notes.put(f.getName(), note.value());
			}
			models.put(c.getSimpleName(), notes);
		}
		return models;
	}

	public static Map toMap(Object... keysAndValues) {
		Map map = new HashMap();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2)
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	public static Set toSet(Object... values) {
		return new HashSet(Arrays.asList(values));
	}

	public static List toList(Object... values) {
		return new ArrayList(Arrays.asList(values));
	}
}
