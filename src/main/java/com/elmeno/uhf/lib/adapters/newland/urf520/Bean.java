package com.elmeno.uhf.lib.adapters.newland.urf520;

public class Bean {
    /** One antenna's power setting, in dBm. */
    public static class AntPower {
        public int antId;
        public int readPower;
        public int writePower;
        public boolean enable;

        public AntPower(int antId, int readPower, int writePower, boolean enable) {
            this.antId = antId;
            this.readPower = readPower;
            this.writePower = writePower;
            this.enable = enable;
        }

        /** The URFAPW data for this antenna, e.g. "1A30R25W1E". */
        @Override
        public String toString() {
            return antId + "A" + readPower + "R" + writePower + "W" + (enable ? 1 : 0) + "E";
        }
    }
}
