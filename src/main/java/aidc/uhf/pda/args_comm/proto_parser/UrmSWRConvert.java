package aidc.uhf.pda.args_comm.proto_parser;

public class UrmSWRConvert {
    /**
     * The standing wave ratio from the reflected power the module measured and the power it
     * sent, both in hundredths of a dBm: the return loss gives the reflection coefficient
     * g = 10^(-loss/20), and SWR = (1 + g) / (1 - g).
     */
    public static float nl_urm_trans_swr_urmxxx(short raw, short txPowerCdbm) {
        double returnLossDb = (txPowerCdbm - raw) / 100.0;
        if (returnLossDb <= 0) {
            return Float.POSITIVE_INFINITY;
        }
        double gamma = Math.pow(10, -returnLossDb / 20);
        return (float) ((1 + gamma) / (1 - gamma));
    }
}
