// Stand-in for the host platform: a text in several languages.
package kd.bos.dataentity.entity;

public interface ILocaleString {

	/** The text in the current language. */
	String getLocaleValue();
}
