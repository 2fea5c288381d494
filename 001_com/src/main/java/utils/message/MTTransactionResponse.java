/*
 * One-shot handoff of a reply: response stores a message, possibly null, and wakes waiters, and
 * waitForResponse blocks until one has been stored.
 */
package utils.message;

public class MTTransactionResponse {

    /**
     * Set even for a null response, so the waiter can tell "released" from "not yet answered";
     * this also covers a response arriving before the wait starts.
     */
    boolean responseReady = false;
    /**
     * The system time that this MTTransaction should be cleared at.
     */
    long timeout = 0;
    Message response;
    Object LOCK = new Object();

    public void response(Message m) {
        synchronized (LOCK) {
            response = m;
            responseReady = true;
            LOCK.notifyAll();
        }
    }

    public Message waitForResponse() {
        synchronized (LOCK) {
            while (!responseReady) {
                try {
                    LOCK.wait(0);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return response;
        }
    }
}
