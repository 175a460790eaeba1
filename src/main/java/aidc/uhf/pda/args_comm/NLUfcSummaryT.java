package aidc.uhf.pda.args_comm;

/**
 * Summary fields of an inventory report.
 */
public class NLUfcSummaryT {
    public short temperature = 0;
    public int invSpanMs = 0;
}
