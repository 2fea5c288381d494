package app.payment;

import javax.microedition.lcdui.Command;

/** The payment form's commands, and the listener of request results that the forms share. */
public final class Application {
    public static final Command backCommand = new Command("Назад", Command.BACK, 1);
    public static final Command payCommand = new Command("Оплатить", Command.SCREEN, 1);
    public static final Command nextCommand = new Command("Далее", Command.SCREEN, 2);
    public static final Command favoriteCommand = new Command("Подтвердить", Command.OK, 1);
    public static PaymentController requestHandler;

    private Application() {
    }
}
