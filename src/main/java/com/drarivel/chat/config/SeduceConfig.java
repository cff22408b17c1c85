/*
 * Gson builds a fresh object through the no-arg constructor, so the field initializers below are
 * the defaults. The object has getters only and is swapped whole through instance. A reader that
 * calls instance.get() once therefore works with one consistent set of numbers, even if a load
 * lands meanwhile.
 */
package com.drarivel.chat.config;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The numbers of the seduce scheduler (SeduceManager), from the cloud config
 * (ch/config/cloudConfig, read with Gson by field name); a key the cloud leaves out keeps its
 * default. Counts are batches, times are minutes, chances are percent. Each max must be at least
 * its min.
 */
public class SeduceConfig {

    /** The config in force; SeduceManager.Companion.init() replaces it with the cloud's. */
    public static final AtomicReference<SeduceConfig> instance = new AtomicReference<>(new SeduceConfig());

    /**
     * Batch caps by tier: 30 for VIP and 15 otherwise by default.
     */
    private int vipMaxCount = 30;
    private int normalMaxCount = 15;
    /**
     * The retry range runs from 10 to 30 minutes by default; the min must not exceed the max.
     */
    private int retryMinMinutes = 10;
    private int retryMaxMinutes = 30;
    /**
     * Defaults to 60 minutes.
     */
    private int minIntervalMinutes = 60;
    /**
     * The delay range runs from 1 to 3 minutes by default.
     */
    private int delayMinMinutes = 1;
    private int delayMaxMinutes = 3;
    /**
     * Batch ranges by tier and by same day or new day. For example, a VIP on a new day gets the
     * range 2 to 3 by default, and a non-VIP on the same day gets exactly 1.
     */
    private int vipSameDayMin = 1;
    private int vipSameDayMax = 2;
    private int vipNewDayMin = 2;
    private int vipNewDayMax = 3;
    private int normalSameDayMin = 1;
    private int normalSameDayMax = 1;
    private int normalNewDayMin = 1;
    private int normalNewDayMax = 2;
    /**
     * Percent values, 50 and 30 by default.
     */
    private int chance = 50;
    private int altChance = 30;

    public int getVipMaxCount() {
        return vipMaxCount;
    }

    public int getNormalMaxCount() {
        return normalMaxCount;
    }

    public int getRetryMinMinutes() {
        return retryMinMinutes;
    }

    public int getRetryMaxMinutes() {
        return retryMaxMinutes;
    }

    public int getMinIntervalMinutes() {
        return minIntervalMinutes;
    }

    public int getDelayMinMinutes() {
        return delayMinMinutes;
    }

    public int getDelayMaxMinutes() {
        return delayMaxMinutes;
    }

    public int getVipSameDayMin() {
        return vipSameDayMin;
    }

    public int getVipSameDayMax() {
        return vipSameDayMax;
    }

    public int getVipNewDayMin() {
        return vipNewDayMin;
    }

    public int getVipNewDayMax() {
        return vipNewDayMax;
    }

    public int getNormalSameDayMin() {
        return normalSameDayMin;
    }

    public int getNormalSameDayMax() {
        return normalSameDayMax;
    }

    public int getNormalNewDayMin() {
        return normalNewDayMin;
    }

    public int getNormalNewDayMax() {
        return normalNewDayMax;
    }

    public int getChance() {
        return chance;
    }

    public int getAltChance() {
        return altChance;
    }
}
