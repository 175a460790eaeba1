/*
 * Selects four timing values from a region code in the constructor: codes 7 and 10 have their own
 * sets, and any other code gets 200/380/400. offSameChannel is zero in all cases, and mEnable
 * starts true.
 */
package aidc.uhf.pda.args_comm;

public class NLRegularTimeT {
    public boolean mEnable = true;

    public int nominal;
    public int extended;
    public int regulatory;
    public int offSameChannel;

    /**
     * In every case extended is regulatory minus 20 and nominal is regulatory minus 200, e.g.
     * 4000, 3980, 3800.
     */
    public NLRegularTimeT(byte region) {
        switch (region){
            case 7:
                nominal = 3800;
                extended = 3980;
                regulatory = 4000;
                offSameChannel = 0;
                break;
            case 10:
                nominal = 1800;
                extended = 1980;
                regulatory = 2000;
                offSameChannel = 0;
                break;
            default:
                nominal = 200;
                extended = 380;
                regulatory = 400;
                offSameChannel = 0;
                break;
        }
    }
}
