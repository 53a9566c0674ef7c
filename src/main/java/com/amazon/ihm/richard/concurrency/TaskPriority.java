/*
 * Ranks how important a scheduled task is, from HIGH down to LOW.
 */
package com.amazon.ihm.richard.concurrency;

public enum TaskPriority {
    HIGH,
    MEDIUM,
    LOW
}
