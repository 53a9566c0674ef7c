/*
 * Holds mutable settings that ExponentialBackoffAndJitterBuilder.newStrategy reads when it
 * assembles its chain. The three class lists feed a deny transiency strategy (unrecoverable) and
 * an allow one (recoverable and recoverable-cause). The numbers shape the delay sequence and time
 * limit. No setter validates its value, so bad values only surface when newStrategy runs or a
 * sequence is built from them.
 */
package com.amazon.coral.retry.strategy;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

public final class ExponentialBackoffAndJitterBuilderConfig {
    private double initialIntervalMillis = 50.0;
    private double geometricRatio = 2.0;
    /**
     * Math.nextDown(1d) is the largest double below 1, the highest factor
     * RandomizedPositiveSequence accepts. So by default a base delay of 100 becomes a value
     * between just above 0 and just under 200.
     */
    private double randomizationFactor = Math.nextDown(1d);
    /**
     * newStrategy rejects values below 1 and turns the rest into maxAttempts - 1 retries, so the
     * default allows two retries after the first attempt.
     */
    private int maxAttempts = 3;
    /**
     * Passed unchanged to TimeoutRetryStrategy as its elapsed-time limit.
     */
    private long maxWait = Long.MAX_VALUE;
    /**
     * LinkedList keeps insertion order and duplicates, so adding a class twice stores it twice.
     */
    private Collection<Class<? extends Throwable>> recoverableThrowables = new LinkedList<Class<? extends Throwable>>();
    private Collection<Class<? extends Throwable>> recoverableCauseThrowables = new LinkedList<Class<? extends Throwable>>();
    private Collection<Class<? extends Throwable>> unrecoverableThrowables = new LinkedList<Class<? extends Throwable>>();

    public double getInitialIntervalMillis() {
        return initialIntervalMillis;
    }

    public void setInitialIntervalMillis(double initialIntervalMillis) {
        this.initialIntervalMillis = initialIntervalMillis;
    }

    public double getGeometricRatio() {
        return geometricRatio;
    }

    public void setGeometricRatio(double geometricRatio) {
        this.geometricRatio = geometricRatio;
    }

    public double getRandomizationFactor() {
        return randomizationFactor;
    }

    /**
     * An out-of-range value is accepted here. It fails only when newStrategy builds
     * RandomizedPositiveSequence, which throws IllegalArgumentException for anything outside
     * [0,1).
     */
    public void setRandomizationFactor(double randomizationFactor) {
        this.randomizationFactor = randomizationFactor;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public long getMaxWait() {
        return maxWait;
    }

    public void setMaxWait(long maxWait) {
        this.maxWait = maxWait;
    }

    public void addRecoverableThrowable(Class<? extends Throwable> throwable) {
        this.recoverableThrowables.add(throwable);
    }
    /**
     * Arrays.asList wraps the array so addAll can copy its elements in order. A null array throws
     * NullPointerException.
     */
    public void addRecoverableThrowables(Class<? extends Throwable>[] throwables) {
        this.recoverableThrowables.addAll(Arrays.asList(throwables));
    }

    public void addRecoverableThrowables(Collection<Class<? extends Throwable>> throwables) {
        this.recoverableThrowables.addAll(throwables);
    }

    /**
     * Stores the caller's collection itself rather than a copy. Later add calls change the
     * caller's collection, and they throw UnsupportedOperationException if it is unmodifiable.
     */
    public void setRecoverableThrowables(Collection<Class<? extends Throwable>> recoverableThrowables) {
        this.recoverableThrowables = recoverableThrowables;
    }


    public Collection<Class<? extends Throwable>> getRecoverableThrowables() {
        // Returns a read-only view rather than a snapshot, so classes added later still show
        // through a view taken earlier.
        return Collections.unmodifiableCollection(this.recoverableThrowables);
    }

    public void addRecoverableCauseThrowable(Class<? extends Throwable> throwable) {
        this.recoverableCauseThrowables.add(throwable);
    }

    public void addRecoverableCauseThrowables(Collection<Class<? extends Throwable>> throwables) {
        this.recoverableCauseThrowables.addAll(throwables);
    }

    public void addRecoverableCauseThrowables(Class<? extends Throwable>[] throwables) {
        this.recoverableCauseThrowables.addAll(Arrays.asList(throwables));
    }

    /**
     * Like setRecoverableThrowables, this keeps the caller's instance and later adds write into
     * it.
     */
    public void setRecoverableCauseThrowables(Collection<Class<? extends Throwable>> recoverableCauseThrowables) {
        this.recoverableCauseThrowables = recoverableCauseThrowables;
    }

    public Collection<Class<? extends Throwable>> getRecoverableCauseThrowables() {
        return Collections.unmodifiableCollection(this.recoverableCauseThrowables);
    }

    /**
     * This list feeds the DenyTransiencyStrategy that newStrategy places first in its chain.
     */
    public void addUnrecoverableThrowable(Class<? extends Throwable> throwable) {
        this.unrecoverableThrowables.add(throwable);
    }

    public void addUnrecoverableThrowables(Class<? extends Throwable>[] throwables) {
        this.unrecoverableThrowables.addAll(Arrays.asList(throwables));
    }

    public void addUnrecoverableThrowables(Collection<Class<? extends Throwable>> throwables) {
        this.unrecoverableThrowables.addAll(throwables);
    }


    /**
     * Like the other collection setters, this keeps the caller's instance and later adds write
     * into it.
     */
    public void setUnrecoverableThrowables(Collection<Class<? extends Throwable>> unrecoverableThrowables) {
        this.unrecoverableThrowables = unrecoverableThrowables;
    }

    public Collection<Class<? extends Throwable>> getUnrecoverableThrowables() {
        return Collections.unmodifiableCollection(this.unrecoverableThrowables);
    }
}
