// Stand-in for Fast Android Networking (not served by any registry): request priority.
package com.androidnetworking.common;

public enum Priority {
    MEDIUM,
    IMMEDIATE
}
