/*
 * Three session CILO states in declared order; reordering them changes their ordinal values and
 * compareTo results.
 */
package com.amazon.ihm.snoo;

public enum CiloState {
    SENT,
    STARTED,
    COMPLETE;
}
