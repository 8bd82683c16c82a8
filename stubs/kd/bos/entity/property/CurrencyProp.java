// Stand-in for the host platform: a currency reference.
package kd.bos.entity.property;

public class CurrencyProp extends BasedataProp {

	public CurrencyProp(String name, String type) {
		super(name, type);
	}
}
