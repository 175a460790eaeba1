/*
 * One SWR measurement's frequency, transmit power, antenna and computed ratio.
 */
package aidc.uhf.pda.args_comm;

/**
 * One standing-wave-ratio measurement.
 */
public class NLVswrResultT {
    public int frequencyKhz;
    public short txPowerCdbm;
    public byte antenna;
    public float swr;
}
