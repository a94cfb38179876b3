/*
 * Static, synchronized registry that maps server names to base URLs and tracks which one requests
 * use. Callers may add servers and then select one by name. The URL getters read the selection,
 * strip trailing slashes and append an operation. Nothing is ever removed, so the selected name
 * always stays in the map.
 */
package com.paypal.merchant.sdk.internal.network;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The named servers the SDK can talk to, name to base URL, and the one selected. "Live" and
 * "Sandbox" are always listed; addServers adds more. Every request URL starts with the selected
 * server's URL.
 */
public class ServerConfig {
    private static final String LIVE = "Live";
    private static final String SANDBOX = "Sandbox";

    /**
     * LinkedHashMap keeps insertion order, so getAvailableServers lists Live, then Sandbox, then
     * added names.
     */
    private static final LinkedHashMap<String, String> servers = new LinkedHashMap<String, String>();
    private static String selectedServer = LIVE;

    static {
        init();
    }

    /**
     * Lists the two named servers. Servers added earlier and the selection are kept.
     */
    public static synchronized void init() {
        // The containsKey guards make repeated calls harmless and keep any URL that addServers
        // replaced.
        if (!servers.containsKey(LIVE)) {
            servers.put(LIVE, "https://api.paypal.com");
        }
        if (!servers.containsKey(SANDBOX)) {
            servers.put(SANDBOX, "");
        }
    }

    /**
     * Selects a listed server by name. Null, or a name that is not listed, keeps the selection.
     */
    public static synchronized void selectServer(String name) {
        if (name != null && servers.containsKey(name)) {
            selectedServer = name;
        }
    }

    /**
     * Adds servers: one entry or several separated by ','; each is "name=url" or a bare url, whose
     * name is then the url itself.
     */
    public static synchronized void addServers(String serverList) {
        if (serverList == null) {
            return;
        }
        for (String entry : serverList.split(",")) {
            entry = entry.trim();
            if (entry.length() == 0) {
                continue;
            }
            int eq = entry.indexOf('=');
            // eq > 0 requires a non-empty name: "a=b, c" maps a to b and c to c, while "=x"
            // becomes a bare entry named "=x". An existing name gets the new URL but keeps its
            // place in the order.
            if (eq > 0) {
                servers.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
            } else {
                servers.put(entry, entry);
            }
        }
    }

    public static synchronized String getSelectedServerName() {
        return selectedServer;
    }

    public static synchronized boolean isLive() {
        return LIVE.equals(selectedServer);
    }

    public static synchronized boolean isSandbox() {
        return SANDBOX.equals(selectedServer);
    }

    /**
     * @return the selected server's URL without a trailing '/'
     */
    public static synchronized String getSelectedServerUrl() {
        String url = servers.get(selectedServer);
        // Strips every trailing slash, so a URL ending in "//" loses both.
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * @return the URL of a GMAdapter operation on the selected server
     */
    public static String buildEndpointUrl(String operation) {
        return getSelectedServerUrl() + "/" + operation;
    }

    public static synchronized String[] getAvailableServers() {
        return servers.keySet().toArray(new String[servers.size()]);
    }

    public static synchronized HashMap<String, String> getAllConfiguredServersMap() {
        // Returns a copy, so callers cannot change the registry through it.
        return new HashMap<String, String>(servers);
    }
}
