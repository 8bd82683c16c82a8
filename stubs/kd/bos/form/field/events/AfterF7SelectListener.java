// Stand-in for the host platform: told after records were chosen in a reference field's lookup.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

	void afterF7Select(AfterF7SelectEvent e);
}
