// Stand-in for the host platform: the show parameter of a bill or base-data form (its status is on the base class).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
}
