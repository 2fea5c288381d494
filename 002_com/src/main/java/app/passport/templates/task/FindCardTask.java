/*
 * Runs once a card is found: it marks the reader stopped, clears its main handler, reports
 * success, and then hands the reader to the shared ReaderManager.
 */
package app.passport.templates.task;

import app.passport.session.ReaderManager;

import com.vallerex.enums.StatusCode;

/**
 * 寻卡成功后执行的任务
 */
public final class FindCardTask implements Runnable {

    private final UsbDkPassportReader owner;

    public FindCardTask(UsbDkPassportReader owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.setStopRequested(true);
        // A null token removes every pending callback and message, so nothing queued earlier runs
        // after the card is reported.
        owner.getMainHandler().removeCallbacksAndMessages(null);
        owner.reportStatus(StatusCode.FIND_CARD_SUCCESS.getCode(), StatusCode.FIND_CARD_SUCCESS.getMsg());
        ReaderManager.INSTANCE.onCardFound(owner);
    }
}
