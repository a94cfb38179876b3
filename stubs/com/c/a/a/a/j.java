// Stand-in for the audio configuration of the MagTek audio-jack card reader library (SCRA), as
// MagtekReader uses it: the parameters read from a configuration XML.
package com.c.a.a.a;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class j {
    final Map<String, String> parameters = new TreeMap<>();

    // Null when the XML holds no parameter
    static j parse(String xml) {
        j config = new j();
        Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(xml);
        while (m.find()) {
            config.parameters.put(m.group(1), m.group(2));
        }
        return config.parameters.isEmpty() ? null : config;
    }

    @Override
    public String toString() {
        return parameters.toString();
    }
}
