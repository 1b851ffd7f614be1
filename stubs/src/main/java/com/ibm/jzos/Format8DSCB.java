/*
 * Stand-in for the z/OS toolkit's format 8 DSCB (extended address volumes); it carries the same
 * fields as the format 1 DSCB.
 */
package com.ibm.jzos;

public class Format8DSCB extends Format1DSCB {
    Format8DSCB(String dsorg, String recfm) {
        super(dsorg, recfm);
    }
}
