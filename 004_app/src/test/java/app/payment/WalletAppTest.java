package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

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

    private static void awaitMessage(String part) throws InterruptedException {
        for (int i = 0; i < 200 && (Display.lastMessage == null || Display.lastMessage.indexOf(part) == -1); i++) {
            Thread.sleep(50);
        }
        assertTrue(Display.lastMessage, Display.lastMessage != null && Display.lastMessage.indexOf(part) != -1);
        Display.lastMessage = null;
    }

    /** Gives a command as the user would from the screen's menu. */
    private static void command(Display screen, javax.microedition.lcdui.Command command) {
        screen.commandAction(command, screen);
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

        command(menu, PaymentController.reportsCommand);
        Display report = awaitScreen(62);
        assertEquals("2026-12-16 МТС 9160000000 50.00 RUB проведен", ((Label) report.getItem(0)).getText());
        Display.back();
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

        field.commandAction(FormBase.INPUT_COMMAND, field.getItem());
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
}
