/*
 * Holds the three levels a log entry can carry, stored by name.
 */
package com.lorritor.ulog;

public class LogEnum {
    public enum LogLevel {
        I, W, E
    }
}
