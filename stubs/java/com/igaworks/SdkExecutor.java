package com.igaworks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the common SDK's shared background executor. LiveOpsController replaces it when it
 * is missing or shut down.
 */
public class SdkExecutor {
    public static ExecutorService executor = Executors.newSingleThreadExecutor();
}
