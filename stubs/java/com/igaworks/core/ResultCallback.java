package com.igaworks.core;

/**
 * Stand-in for the common SDK's result callback type, handed through the listener methods.
 */
public interface ResultCallback {
}
