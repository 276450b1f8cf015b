package com.igaworks.interfaces;

/**
 * Stand-in for the common SDK's type of a plug-in service that PlatformRegistry holds.
 */
public interface PlatformService {
}
