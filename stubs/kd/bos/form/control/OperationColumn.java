// Stand-in for the host platform: an operation column of an entry grid; each row shows one item, which runs the
// operation of the column's key on that row.
package kd.bos.form.control;

public class OperationColumn extends Control {
}
