package com.amazon.ihm.richard.util;

/**
 * Enum representing the different possible recurrence schedules with which background tasks can be performed.
 */
public enum TaskCadence {
    /**
     * Completely disable the recurring task.
     */
    DISABLED,
    /**
     * Perform the task with relaxed recurrence (i.e. less often).
     */
    RELAXED,
    /**
     * Perform the task with aggressive recurrence (i.e. more often).
     */
    AGGRESSIVE
}
