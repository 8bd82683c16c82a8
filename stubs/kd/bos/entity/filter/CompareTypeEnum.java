// Stand-in for the host platform: the compare types of a filter row. A value compare's id is its QFilter
// operator; a field-to-field compare's id holds "-"; the department compares need the current user's departments.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
	EQUAL("="),
	NOTEQUAL("<>"),
	GREATER(">"),
	GREATEROREQUAL(">="),
	LESS("<"),
	LESSOREQUAL("<="),
	LIKE("like"),
	IN("in"),
	ISNULL("is null"),
	ISNOTNULL("is not null"),
	FIELD_EQUAL("field-="),
	FIELD_NOTEQUAL("field-<>"),
	FIELD_GREATER("field->"),
	FIELD_GREATEROREQUAL("field->="),
	CURRENTUSERDEPT("currentuserdept"),
	CURRENTUSERDEPTS("currentuserdepts"),
	CURRENTUSERINCHARGEDEPT("currentuserinchargedept"),
	CURRENTUSERINCHARGEDEPTS("currentuserinchargedepts");

	private final String id;

	CompareTypeEnum(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
