/*
 * Receives an upgrade's start, its progress as sec out of total, and its completion with a success
 * flag and a reason.
 */
package com.vallerex.listener;

public interface UpgraderListener {
    void startUpgrader();
    void progress(int sec, int total);
    void complete(boolean success, String reason);
}
