// Stand-in for the device-description parameters of the MagTek audio-jack card reader library
// (SCRA), as MagtekReader uses it: keyed values sent with a configuration request.
package com.c.a.a.a;

import java.util.TreeMap;

public class s {
    final TreeMap<Integer, String> values = new TreeMap<>();

    public void a(int key, String value) {
        values.put(key, value);
    }
}
