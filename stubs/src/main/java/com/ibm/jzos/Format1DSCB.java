/*
 * Stand-in for the z/OS toolkit's format 1 DSCB: DSORG and RECFM bits from a data set's attributes.
 */
package com.ibm.jzos;

public class Format1DSCB extends DSCB {
    private final int dsorg;
    private final int recfm;

    Format1DSCB(String dsorg, String recfm) {
        this.dsorg = "PO".equals(dsorg) ? 0x0200 : 0x4000;
        String letters = recfm.toUpperCase();
        int bits = letters.contains("U") ? 0xC0 : letters.contains("F") ? 0x80 : letters.contains("V") ? 0x40 : 0;
        bits |= letters.contains("B") ? 0x10 : 0;
        this.recfm = bits | (letters.contains("S") ? 0x08 : 0);
    }

    public int getDS1DSORG() {
        return dsorg;
    }

    public int getDS1RECFM() {
        return recfm;
    }
}
