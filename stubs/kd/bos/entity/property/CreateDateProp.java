// Stand-in for the host platform: the creation time of a record.
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {

	public CreateDateProp(String name, String type) {
		super(name, type);
	}
}
