/*
 * Declares a task that can be started and reports a float result.
 */
package com.obrenix.speedtest.tasks;

public interface TaskRunnable {
    void start();
    float getResult();
}
