package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.faq.ChoiceList;
import app.faq.CommandListener;
import app.faq.Display;
import app.faq.FormBase;
import app.faq.Label;
import app.faq.Widget;
import app.payment.model.Amount;
import stub.wallet.WalletServer;

/**
 * The MIDlet in MicroEmulator (headless, record store in memory) against the server stand-in,
 * driven through its screens as a user would. The methods run in name order: start-up, login,
 * then the jobs behind it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalletAppTest {
    private static final String PHONE = "9161234567";
    private static WalletServer server;

    @BeforeClass
    public static void startMidlet() throws Exception {
        server = new WalletServer(0);
        System.setProperty(RequestBuilder.SERVER_PROPERTY, server.url());
        if (Main.controller == null) {
            org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", Main.class.getName()});
        }
        awaitScreen(88);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static Display awaitScreen(int id) throws InterruptedException {
        for (int i = 0; i < 200 && (Display.current() == null || Display.current().id != id); i++) {
            Thread.sleep(50);
        }
        assertEquals("screen shown", id, Display.current().id);
        return Display.current();
    }

    /** Waits for a dialog with the text, then closes it with its first command. */
    private static void awaitMessage(String part) throws InterruptedException {
        for (int i = 0; i < 200 && (Display.lastMessage == null || Display.lastMessage.indexOf(part) == -1); i++) {
            Thread.sleep(50);
        }
        assertTrue(Display.lastMessage, Display.lastMessage != null && Display.lastMessage.indexOf(part) != -1);
        Display.lastMessage = null;
        Display dialog = Display.current();
        if (dialog.id == -1) {
            dialog.screen.commandAction(app.faq.CommonCommands.okCommand, null);
        }
    }

    private static Display awaitTitle(String title) throws InterruptedException {
        for (int i = 0; i < 200 && !title.equals(Display.current().getTitle()); i++) {
            Thread.sleep(50);
        }
        assertEquals(title, Display.current().getTitle());
        return Display.current();
    }

    /** From the menu: searches the catalogue and picks the first provider found. */
    private static Display open(String name) throws InterruptedException {
        command(Display.find(60), PaymentController.paymentsCommand);
        Display search = awaitScreen(61);
        ((FormBase) search.getItem(0)).setText(name);
        command(search, PaymentController.searchCommand);
        awaitScreen(64).getItem(0).notifyEvent((short) 1);
        return awaitTitle(name);
    }

    /** The input fields of a screen, in order. */
    private static Vector inputs(Display screen) {
        Vector v = new Vector();
        for (int i = 0; i < screen.items.size(); i++) {
            if (screen.items.elementAt(i) instanceof app.faq.PaymentForm) {
                v.addElement(screen.items.elementAt(i));
            }
        }
        return v;
    }

    private static app.faq.PaymentForm input(Display screen, int index) {
        return (app.faq.PaymentForm) inputs(screen).elementAt(index);
    }

    /** Sets the amount, pays, confirms and waits for the result. */
    private static void pay(Display form, long amount, String result) throws InterruptedException {
        input(form, inputs(form).size() - 2).setAmount(new Amount(amount, 643));
        command(form, Application.payCommand);
        command(awaitScreen(516), Application.favoriteCommand);
        awaitMessage(result);
    }

    private static long balance() {
        return server.accounts.get(PHONE).balances.get(new Integer(643)).longValue();
    }

    /** Gives a command as the user would from the screen's menu. */
    private static void command(Display screen, javax.microedition.lcdui.Command command) {
        screen.commandAction(command, screen);
    }

    /** Presses the phone's select (fire) key on the screen shown, as the phone window does. */
    private static void fire() {
        org.microemu.MIDletBridge.getMIDletAccess(App.midlet).getDisplayAccess()
                .keyPressed(org.microemu.device.DeviceFactory.getDevice().getInputMethod().getKeyCode(Canvas.FIRE));
    }

    /** Checks a link or picks a list entry on the screen, as the select key on the focused item does. */
    private static void select(Display screen, Widget widget, int index) {
        ((ChoiceGroup) widget.getItem()).setSelectedIndex(index, true);
        screen.itemStateChanged(widget.getItem());
    }

    @Test
    public void a_startupLoadsBundledDataAndTheAccountSurvivesTheStore() throws Exception {
        ProviderRegistry registry = new ProviderRegistry();
        assertEquals("Билайн", registry.findById(2).title);
        assertEquals("Сампл Банк", registry.findById(5001).title);
        UserAccount account = UserAccount.getInstance();
        UserAccount.setStateOf(account, 1);
        ProviderServices.mts().load(null);
        assertEquals(new Double(3.0), registry.findById(2).rating);

        account.setPassword("secret1");
        account.setStep(5);
        account.getStorage().save();
        account.setPassword("changed");
        account.setStep(0);
        account.getStorage().load();
        assertEquals("secret1", account.getPassword());
        assertEquals(5, account.getStep());
        account.getStorage().clear();
    }

    @Test
    public void b_loginRefusesAWrongPasswordThenTakesTheSmsCodeAndAReportFollows() throws Exception {
        Map<String, String> paid = new HashMap<String, String>();
        paid.put("id", "11");
        paid.put("prv", "1");
        paid.put("name", "МТС");
        paid.put("account", "9160000000");
        paid.put("amount", "50.00");
        paid.put("total", "50.00");
        paid.put("ccy", "643");
        paid.put("date", "2026-12-16");
        server.accounts.get(PHONE).payments.add(paid);

        Display login = awaitScreen(88);
        ((FormBase) login.getItem(0)).setText(PHONE);
        ((FormBase) login.getItem(1)).setText("wrong");
        command(login, PaymentController.loginCommand);
        awaitMessage("Неверный номер телефона или пароль");

        ((FormBase) login.getItem(1)).setText("secret1");
        command(login, PaymentController.loginCommand);
        Display code = awaitScreen(89);
        ((FormBase) code.getItem(0)).setText(server.lastSms(PHONE));
        command(code, PaymentController.codeCommand);
        Display menu = awaitScreen(60);
        assertTrue(UserAccount.getInstance().isTokenEncrypted());
        command(menu, PaymentController.balanceCommand);
        awaitMessage("5000.00 RUB\n100.00 USD");

        command(menu, PaymentController.reportsCommand);
        Display report = awaitScreen(62);
        assertEquals("2026-12-16 МТС 9160000000 50.00 RUB проведен", ((Label) report.getItem(0)).getText());
        Display.back();
    }

    @Test
    public void c_fieldWithoutPatternTakesAnyText() throws Exception {
        app.faq.PaymentForm field = app.faq.PaymentForm.createFromPattern("", 20, "Иванов");
        assertEquals("Иванов", field.getValue());
        assertTrue(field.isValid());
    }

    @Test
    public void c_segmentedFieldAndChoiceListReportTypingAndSelection() throws Exception {
        final Vector events = new Vector();
        CommandListener listener = new CommandListener() {
            public void onCommand(Widget source, short event) {
                events.addElement(source.getClass().getSimpleName() + ":" + event);
            }
        };
        Display screen = new Display(70, "Форма");
        app.faq.PaymentForm field = app.faq.PaymentForm.createFromPattern("\\d{3}-\\d{2}", 6, null);
        field.setListener(listener);
        Vector labels = new Vector();
        labels.addElement(Label.create("Первый", null));
        labels.addElement(Label.create("Второй", null));
        ChoiceList list = new ChoiceList("Выбор", labels);
        list.setListener(listener);
        screen.append(field);
        screen.append(list);
        Display.show(screen);

        fire();
        for (int i = 0; i < 100 && !(Display.getInstance().getCurrent() instanceof TextBox); i++) {
            Thread.sleep(20);
        }
        TextBox input = (TextBox) Display.getInstance().getCurrent();
        input.setString("12345");
        field.commandAction(FormBase.OK_COMMAND, input);
        assertEquals("123-45", field.getValue());
        assertTrue(field.isComplete());

        ((ChoiceGroup) list.getItem()).setSelectedIndex(1, true);
        screen.itemStateChanged(list.getItem());
        assertEquals("Второй", list.getSelectedValue());
        assertTrue(events.toString(), events.contains("PaymentForm:0") && events.contains("ChoiceList:1"));

        app.faq.PaymentForm phone = app.faq.PaymentForm.createFromPattern("(\\d{3})\\d{3}-\\d{2}-\\d{2}", 20, null);
        phone.fillFields("9031234567");
        for (int i = 0; i < 100 && phone.icon == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull("operator look-up reached its listener", phone.icon);
        Display.close(screen);
    }

    @Test
    public void d_mobileTopUpIsRefusedAtZeroThenPaid() throws Exception {
        long before = balance();
        Display form = open("Билайн");
        input(form, 0).setText("9031234567");
        command(form, Application.payCommand);
        awaitMessage("Укажите сумму");
        pay(form, 10000, "Платеж успешно отправлен");
        assertEquals(before - 10000, balance());
        Map<String, String> row = server.accounts.get(PHONE).payments.get(1);
        assertEquals("9031234567", row.get("account"));
    }

    @Test
    public void e_bankPaymentGoesThroughTheWizard() throws Exception {
        long before = balance();
        Display wizard = open("Сампл Банк");
        assertEquals(310, wizard.id);
        input(wizard, 0).setText("40817810000000000001");
        input(wizard, 1).setText("Иванов");
        command(wizard, Commands.NEXT);
        Display form = awaitTitle("Сампл Банк");
        assertTrue(form.id != 310);
        pay(form, 20000, "Платеж успешно отправлен");
        assertEquals("the tariff's least commission", 23000, input(form, inputs(form).size() - 1).getAmount().value);
        assertEquals(before - 23000, balance());
    }

    @Test
    public void f_cardTransferIsPaid() throws Exception {
        long before = balance();
        Display form = open("Перевод на карту");
        input(form, 0).fillFields("79031234567");
        input(form, 1).setText("4000000000000002");
        pay(form, 10000, "Платеж успешно отправлен");
        assertEquals(before - 10100, balance());
    }

    @Test
    public void g_favouritesBillsAndCardsComeFromTheMenu() throws Exception {
        Map<String, String> favourite = new HashMap<String, String>();
        favourite.put("id", "5");
        favourite.put("title", "Мой Билайн");
        favourite.put("prv", "2");
        favourite.put("amount", "100.00");
        favourite.put("to-cur", "643");
        favourite.put("account", "9031234567");
        server.accounts.get(PHONE).favorites.add(favourite);
        Display menu = Display.find(60);
        command(menu, PaymentController.favoritesCommand);
        assertEquals("Мой Билайн 100.00 RUB", ((Label) awaitScreen(101).getItem(0)).getText());
        Display.back();

        long before = balance();
        command(menu, PaymentController.billsCommand);
        Label bill = (Label) awaitScreen(65).getItem(0);
        assertEquals("2026-12-01 Интернет-магазин Заказ 1001 250.00 RUB", bill.getText());
        bill.notifyEvent((short) 1);
        awaitMessage("Счет оплачен");
        assertEquals(before - 25000, balance());
        assertEquals(0, server.accounts.get(PHONE).bills.size());
        Display.back();

        command(menu, PaymentController.cardsCommand);
        awaitScreen(63).getItem(0).notifyEvent((short) 1);
        awaitMessage("Выбрана карта 4000****0002");
        Display.back();
    }

    @Test
    public void h_transferLookUpPrefillsThePaymentAndFeedbackIsSent() throws Exception {
        Display menu = Display.find(60);
        command(menu, PaymentController.transfersCommand);
        Display lookup = awaitScreen(66);
        ((FormBase) lookup.getItem(0)).setText("Иванов");
        ((FormBase) lookup.getItem(1)).setText("4321");
        command(lookup, PaymentController.lookupCommand);
        awaitScreen(68).getItem(0).notifyEvent((short) 1);
        Display receipt = awaitTitle("Денежные переводы Anelik");
        assertEquals("Петросян Арам\nул. Абовяна, 1\nЕреван\nАрмения", ((Label) receipt.getItem(0)).getText());
        Display.back();

        command(menu, PaymentController.feedbackCommand);
        Display feedback = awaitScreen(67);
        ((FormBase) feedback.getItem(1)).setText("Спасибо");
        command(feedback, PaymentController.sendCommand);
        awaitMessage("Сообщение успешно отправлено");
        assertTrue(server.feedback.get(0).endsWith("Спасибо"));
    }

    @Test
    public void i_accountInARangeIsTypedThroughTheFieldsOwnInputBox() throws Exception {
        Display form = open("Интернет");
        input(form, 0).commandAction(FormBase.INPUT_COMMAND, input(form, 0).getItem());
        for (int i = 0; i < 100 && !(Display.getInstance().getCurrent() instanceof TextBox); i++) {
            Thread.sleep(20);
        }
        TextBox box = (TextBox) Display.getInstance().getCurrent();
        box.setString("12345678");
        input(form, 0).commandAction(FormBase.OK_COMMAND, box);
        assertEquals("12345678", input(form, 0).getValue());
        pay(form, 5000, "Платеж успешно отправлен");
        java.util.List<Map<String, String>> rows = server.accounts.get(PHONE).payments;
        assertEquals("12345678", rows.get(rows.size() - 1).get("account"));
    }

    @Test
    public void j_favouriteIsSavedAndListedUnderItsName() throws Exception {
        Display form = open("МТС");
        input(form, 0).setText("9161112233");
        Label link = null;
        for (int i = 0; i < form.items.size(); i++) {
            if (form.items.elementAt(i) instanceof Label && "Добавить в избранные".equals(((Label) form.items.elementAt(i)).getText())) {
                link = (Label) form.items.elementAt(i);
            }
        }
        select(form, link, 0);
        FormBase name = (FormBase) form.getItem(form.items.indexOf(link) + 1);
        name.setText("Мама");
        pay(form, 3000, "Платеж успешно отправлен");
        assertEquals("Мама", server.accounts.get(PHONE).favorites.get(1).get("title"));
        command(Display.find(60), PaymentController.favoritesCommand);
        assertEquals("Мама 30.00 RUB", ((Label) awaitScreen(101).getItem(1)).getText());
        Display.back();
    }

    @Test
    public void k_paymentFromTheUsdBalanceDebitsUsdAtTheCrossRate() throws Exception {
        long rubles = balance();
        Display form = open("Билайн");
        input(form, 0).setText("9031234567");
        ChoiceList methods = (ChoiceList) form.findById(550);
        ChoiceGroup shown = (ChoiceGroup) methods.getItem();
        for (int i = 0; i < shown.size(); i++) {
            if ("Баланс USD".equals(shown.getString(i))) {
                select(form, methods, i);
            }
        }
        assertEquals("Баланс USD", methods.getSelectedItem().getText());
        input(form, 1).setAmount(new Amount(8000, 643));
        assertEquals("1.00 USD", input(form, 2).getAmount().toString());
        command(form, Application.payCommand);
        command(awaitScreen(516), Application.favoriteCommand);
        awaitMessage("Платеж успешно отправлен");
        assertEquals(9900, server.accounts.get(PHONE).balances.get(new Integer(840)).longValue());
        assertEquals(rubles, balance());
    }

    @Test
    public void y_balanceWithAnExpiredTokenAsksForThePasswordAgain() throws Exception {
        WalletServer.Account account = server.accounts.get(PHONE);
        String token = account.token;
        account.token = null;
        command(Display.find(60), PaymentController.balanceCommand);
        Display login = awaitScreen(88);
        account.token = token;
        ((FormBase) login.getItem(1)).setText("secret1");
        command(login, PaymentController.loginCommand);
        awaitScreen(60);
    }

    @Test
    public void z_hotlineCallIsHandedToThePhone() throws Exception {
        command(Display.find(60), PaymentController.hotlineCommand);
        Display dialog = awaitScreen(-1);
        dialog.screen.commandAction(PaymentController.yesCommand, null);
        assertEquals("the MIDlet ends after handing the call over", null,
                org.microemu.MIDletBridge.getMIDletContext(App.midlet));
    }
}
