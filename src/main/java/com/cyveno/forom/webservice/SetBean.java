/*
 * Sets properties on a wrapped object by loose field name through reflection. The constructor
 * indexes every public method whose lower-cased name contains "set", keyed with underscores
 * removed. setValue normalises the field name the same way and calls the matching method, or does
 * nothing when no method matches.
 */
package com.cyveno.forom.webservice;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SetBean {
	private Map<String, Method> cache = new HashMap<String, Method>();
	private Object c = null;
	public SetBean(Object cn){
		Method[] methods = cn.getClass().getMethods();
		for(int i=0;i<methods.length;i++){
			Method method = methods[i];
			if(method.getName().toLowerCase().indexOf("set") != -1){
				String key = method.getName().toLowerCase();
				key = key.replaceAll("_", "");
				cache.put(key, method);
			}
		}
		c = cn;
	}
	public void setValue(String field,Object value){
		field = field.replaceAll("_", "");
		Method method = cache.get("set"+field.toLowerCase());
		if(method!=null){
			try{
				if(value instanceof Timestamp && "class java.util.Date".equals(method.getParameterTypes()[0]+"")){
					value = new Date(((Timestamp)value).getTime());
				}
				method.invoke(c, value);
			}catch (Exception e) {
				try {
					// When the first call fails, it is retried once with the value's string form,
					// and a second failure is ignored.
					method.invoke(c, String.valueOf(value));
				} catch (Exception e2) {
				}
			}
		}
	}
}
