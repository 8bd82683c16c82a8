// Stand-in for the host platform: told before a reference field's lookup list opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

	void beforeF7Select(BeforeF7SelectEvent event);
}
