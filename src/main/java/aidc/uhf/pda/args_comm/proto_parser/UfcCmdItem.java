package aidc.uhf.pda.args_comm.proto_parser;

/**
 * One reply item of a UFC frame, e.g. "URFGQV5" + ACK: cmd_tag URF, sub_tag GQV, value "5".
 */
public class UfcCmdItem {
    public String storage;
    public String sep_char;
    public String cmd_tag;
    public String sub_tag;
    public String ack;
    public int val_len;
    public String value;
}
