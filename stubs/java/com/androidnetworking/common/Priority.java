// Stand-in for Fast Android Networking's Priority: the order in which queued requests are sent.
package com.androidnetworking.common;

public enum Priority {
    IMMEDIATE, HIGH, MEDIUM
}
