/*
 * Stand-in for the z/OS toolkit's data set control block, the VTOC entry of a data set.
 */
package com.ibm.jzos;

public abstract class DSCB {
}
