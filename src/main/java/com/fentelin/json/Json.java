package com.fentelin.json;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON解析：取值不抛异常，按公有字段名把JSON对象填入model
 */
public class Json {

	/**
	 * @return 解析出的对象，json为null或格式不对时为null
	 */
	public static JSONObject newJsonObject(String json) {
		try {
			return new JSONObject(json);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return 整数（也接受数字字符串），obj为null、没有该项或不是数字时为defaultValue
	 */
	public static int getInteger(JSONObject obj, String key, int defaultValue) {
		// optInt also converts numeric strings and truncates decimals, e.g. "12" gives 12 and 3.7
		// gives 3.
		return obj == null ? defaultValue : obj.optInt(key, defaultValue);
	}

	/**
	 * @return 字符串，obj为null、没有该项或为null时为defaultValue
	 */
	public static String getString(JSONObject obj, String key,
			String defaultValue) {
		// isNull is true for a missing key and for JSON null, so a JSON null never comes back as
		// the text "null".
		if (obj == null || obj.isNull(key)) {
			return defaultValue;
		}
		return obj.optString(key, defaultValue);
	}

	/**
	 * 把key对应的数组解析成clazz的列表
	 * 
	 * @return ArrayList，没有该项时为空列表
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List getList(JSONObject obj, String key, Class<?> clazz) {
		List list = new ArrayList();
		JSONArray array = obj == null ? null : obj.optJSONArray(key);
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				// Elements that are not objects are skipped, so the list can be shorter than the
				// array. A failed fill adds a null entry.
				if (item != null) {
					list.add(fill(item, clazz));
				}
			}
		}
		return list;
	}

	/**
	 * 把key对应的对象解析成clazz的实例
	 * 
	 * @return 实例，没有该项时为null
	 */
	public static Object getObject(JSONObject obj, String key, Class<?> clazz) {
		JSONObject item = obj == null ? null : obj.optJSONObject(key);
		return item == null ? null : fill(item, clazz);
	}

	/**
	 * 新建clazz的实例，把同名的公有字段（字符串、数字、布尔）填上，其余保持默认
	 */
	private static Object fill(JSONObject json, Class<?> clazz) {
		Object model;
		try {
			// Needs an accessible no-argument constructor; otherwise the whole object becomes
			// null.
			model = clazz.newInstance();
		} catch (Exception e) {
			return null;
		}
		// getFields() returns public fields only, inherited ones included.
		for (Field field : clazz.getFields()) {
			int modifiers = field.getModifiers();
			String name = field.getName();
			// Missing or null keys leave the field at the value the constructor gave it.
			if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)
					|| json.isNull(name)) {
				continue;
			}
			Class<?> type = field.getType();
			try {
				if (type == String.class) {
					field.set(model, json.optString(name));
				} else if (type == int.class || type == Integer.class) {
					// A value of the wrong type yields the opt default (0, false, NaN), not the
					// field's own default.
					field.set(model, json.optInt(name));
				} else if (type == long.class || type == Long.class) {
					field.set(model, json.optLong(name));
				} else if (type == boolean.class || type == Boolean.class) {
					field.set(model, json.optBoolean(name));
				} else if (type == double.class || type == Double.class) {
					field.set(model, json.optDouble(name));
				} else if (type == float.class || type == Float.class) {
					// The value is parsed as a double and then narrowed to float.
					field.set(model, (float) json.optDouble(name));
				}
			} catch (Exception e) {
				// 该字段保持默认
			}
		}
		return model;
	}
}
