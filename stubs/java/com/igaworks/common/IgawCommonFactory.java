package com.igaworks.common;

/**
 * Stand-in for the common SDK's factory of its single IgawCommon object.
 */
public class IgawCommonFactory {
    private static IgawCommon instance;

    public static synchronized IgawCommon getInstance() {
        if (instance == null) {
            instance = new IgawCommon();
        }
        return instance;
    }
}
