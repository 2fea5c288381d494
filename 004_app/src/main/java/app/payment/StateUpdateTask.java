/*
 * Runs as the callback of the operator lookup started by UserAccount.setPhone: it copies the
 * task's result into the account's operator id, then logs the phone with the new value.
 */
package app.payment;

/**
 * Класс задачи, сохраняющей состояние пользователя, полученное по телефону
 *
 * @see Runnable
 */
final class StateUpdateTask implements Runnable {
    private final UserAccount account;
    private final RequestTask task;

    StateUpdateTask(UserAccount account, RequestTask task) {
        this.account = account;
        this.task = task;
    }

    public void run() {
        int result = task.getResult();
        UserAccount.setStateOf(account, result);
        System.out.println(account.getPhone() + " - " + UserAccount.getStateOf(account));
    }
}
