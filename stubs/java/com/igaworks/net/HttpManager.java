package com.igaworks.net;

/**
 * Stand-in for the common SDK's base class of its request managers.
 */
public class HttpManager {
}
