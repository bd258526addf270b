/*
 * Records two phase costs, labelled load1 and load2, in a time unit and writes them to both the
 * SLF4J logger and standard output. The unit starts as milliseconds. setTimeUnit is private and
 * accepts only the units in supportedUnits.
 */
package com.alibaba.sec.domain;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description Records decrypt and load time costs and reports them
 */
public final class LoadCostMetrics {
    private static final Logger logger = LoggerFactory.getLogger(LoadCostMetrics.class);
    private int memory;
    public long decryptCost;
    public long loadCost;
    private TimeUnit timeUnit;
    private static final Set<TimeUnit> supportedUnits = new HashSet<>(Arrays.asList(TimeUnit.MILLISECONDS, TimeUnit.SECONDS));


    public LoadCostMetrics() {
        this.timeUnit = TimeUnit.MILLISECONDS;
    }

    public final String unitName() {
        // Lower-cased enum name, e.g. "milliseconds", used as the unit label in reports.
        return this.timeUnit.name().toLowerCase();
    }

    private void setTimeUnit(TimeUnit timeUnit) {
        if (!supportedUnits.contains(timeUnit)) {
            throw new IllegalArgumentException("not supported TimeUtils");
        } else {
            this.timeUnit = timeUnit;
        }
    }

    private int getMemory() {
        return this.memory;
    }

    private void setMemory(int memory) {
        this.memory = memory;
    }

    private long getDecryptCost() {
        return this.decryptCost;
    }

    public final void setDecryptCost(long decryptCost) {
        this.decryptCost = decryptCost;
    }

    private long getLoadCost() {
        return this.loadCost;
    }

    public final void setLoadCost(long loadCost) {
        this.loadCost = loadCost;
    }

    /**
     * Uses wall-clock milliseconds. In SECONDS mode it truncates, so 2500 ms becomes 2; any other
     * unit returns raw milliseconds.
     */
    public final long elapsedSince(long startMillis) {
        long millis = System.currentTimeMillis() - startMillis;
        switch (this.timeUnit) {
            case MILLISECONDS:
                return millis;
            case SECONDS:
                return millis / 1000L;
            default:
                return millis;
        }
    }

    public static void logMessage(String message) {
        logger.info(message);
        System.out.println(message);
    }

    public final void reportCosts() {
        // decryptCost is printed as load1 and loadCost as load2, each followed by the unit label.
        String decryptLog = String.format("[fast-ip2geo-client] | metric | load1 cost: %d %s", this.decryptCost, this.unitName());
        String loadLog = String.format("[fast-ip2geo-client] | metric | load2 cost: %d %s", this.loadCost, this.unitName());
        logMessage(decryptLog);
        logMessage(loadLog);
    }
}
