// Stand-in for the host platform: what refers to a checked record: the referring entity and record.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {

	private final String refEntityId;
	private final Object refPk;

	public BaseDataCheckRefrenceResult(String refEntityId, Object refPk) {
		this.refEntityId = refEntityId;
		this.refPk = refPk;
	}

	@Override
	public String toString() {
		return refEntityId + " " + refPk;
	}
}
