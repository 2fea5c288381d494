/*
 * Background loop that, every 30 seconds or at once when woken, asks the TechClient to upload
 * details for the last machine ID requested. It never ends, and it skips a round while no client
 * or machine has been set; exceptions from the wait or the request are ignored.
 */
package com.syrorio.shelp.tech.access;

import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;

public class MonitoringRequestThread extends Thread {

    TechClient client;

    Object LOCK = new Object();
    Object SLEEP = new Object();
    boolean requestNow = false;
    public String detailsNeededFor;

    public MonitoringRequestThread() {
        super("MonitoringRequestThread");
    }

    public void setTechClient(TechClient tc) {
        client = tc;
    }

    public void setDetailsRequiredFor(Machine machine) {
        detailsNeededFor = machine.getMachineID();
        wakeUp();
    }

    public void wakeUp() {
        // The flag is set before notifying, so a wakeup that arrives while a request is running is
        // not lost: the next round skips its wait.
        requestNow = true;
        synchronized (SLEEP) {
            SLEEP.notifyAll();
        }
    }


        @Override
    public void run() {
            while(true){
                try {
                    synchronized (SLEEP) {
                        if (!requestNow) SLEEP.wait(30 * 1000);
                    }
                }
                catch (Exception e) {
                    // nothing
                }
                // Cleared after waiting, so each wakeup triggers one request.
                requestNow = false;

                try {
                    synchronized (LOCK) {
                        if (detailsNeededFor != null && client != null) {
                            client.setUploadDetails(detailsNeededFor);
                        }
                    }
                }
                catch (Exception e) {
                   //nothing
                }


            }
        }

}
