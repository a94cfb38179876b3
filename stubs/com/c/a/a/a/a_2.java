// Stand-in for the exception of the MagTek audio-jack card reader library (SCRA), as MagtekReader
// uses it: thrown when the reader configuration can't be had.
package com.c.a.a.a;

public class a_2 extends Exception {
    public a_2(String message) {
        super(message);
    }
}
