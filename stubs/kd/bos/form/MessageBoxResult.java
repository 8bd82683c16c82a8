// Stand-in for the host platform: the button a user answered a confirm with (OK reaches the plug-in as Yes).
package kd.bos.form;

public enum MessageBoxResult {
	Yes, No, Cancel
}
