package app.payment;

import javax.microedition.midlet.MIDlet;

/** The MIDlet: starts the controller, which loads the data and shows login or the menu. */
public class Main extends MIDlet {
    public static PaymentController controller;
    public static String retryNotice = "Повторите оплату картой после проверки ее данных в разделе \"Карты\".";

    protected void startApp() {
        if (controller == null) {
            App.midlet = this;
            controller = new PaymentController();
            controller.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
