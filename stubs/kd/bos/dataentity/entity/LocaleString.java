// Stand-in for the host platform: a text by language; the stand-in keeps the one of the current language.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

	private static final long serialVersionUID = 1L;

	public LocaleString() {
	}

	public LocaleString(String value) {
		put(RequestContext.get().getLang(), value);
	}

	@Override
	public String getLocaleValue() {
		return get(RequestContext.get().getLang());
	}

	@Override
	public String toString() {
		return getLocaleValue();
	}
}
