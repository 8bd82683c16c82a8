package kd.qmc.qcbd.common.constant;

/**
 * Constants of the inspection project (qcbd_inspectpro).
 */
public class InspectproConst {

    /**
     * The setup types of a setup row (entryentity.setuptype): by material or by material class.
     */
    public enum SETUPENUM {
        MAT("0"),
        MATTYPE("1");

        private final String value;

        SETUPENUM(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
