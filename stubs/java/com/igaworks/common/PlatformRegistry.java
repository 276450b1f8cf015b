package com.igaworks.common;

import com.igaworks.interfaces.PlatformService;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the common SDK's registry of plug-in services, by name.
 */
public class PlatformRegistry {
    private static final Map<String, PlatformService> services = new HashMap<String, PlatformService>();

    public static synchronized void register(String name, PlatformService service) {
        services.put(name, service);
    }
}
