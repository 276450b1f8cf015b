/*
 * Reports the library version as a fixed string.
 */
package com.igaworks.liveops;

/**
 * The library's version, as in pom.xml.
 */
public class LiveOpsSdk {
	public static String getVersion() {
		return "1.0.0";
	}
}
