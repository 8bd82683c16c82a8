// Stand-in for the host platform: the design of a text field.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
}
