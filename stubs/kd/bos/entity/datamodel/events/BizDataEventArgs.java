// Stand-in for the host platform: the event where plug-ins may give a new form's data object.
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs {

	private Object dataEntity;

	public Object getDataEntity() {
		return dataEntity;
	}

	public void setDataEntity(Object dataEntity) {
		this.dataEntity = dataEntity;
	}
}
