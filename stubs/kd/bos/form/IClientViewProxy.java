// Stand-in for the host platform: actions sent to the client of a view (the view prints them).
package kd.bos.form;

public interface IClientViewProxy {

	void addAction(String actionName, Object param);
}
