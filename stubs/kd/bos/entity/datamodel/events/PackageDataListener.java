// Stand-in for the host platform: told as the cells of an entry grid are rendered.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {

	void packageData(PackageDataEvent e);
}
