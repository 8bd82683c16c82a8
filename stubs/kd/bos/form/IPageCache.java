// Stand-in for the host platform: the text values a page keeps between requests, by key.
package kd.bos.form;

public interface IPageCache {

	String get(String key);

	void put(String key, String value);
}
