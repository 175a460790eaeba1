package aidc.uhf.pda.args_comm;

/**
 * A change on one of the module's general-purpose inputs.
 */
public class NLUrmExtGpiEventT {
    public byte gpi_idx;
    public byte gpi_lvl;
}
