package app.payment;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

import app.bank.BankCatalog;
import app.contact.ContactTransferMode;
import app.faq.CommandListener;
import app.faq.Display;
import app.faq.FormBase;
import app.faq.Label;
import app.faq.ProgressBar;
import app.faq.Widget;
import app.rennora.RennoraProvider;
import app.transfer.AnelikRequest;
import app.transfer.Recipient;
import card.store.CardStore;
import faq.SearchEngine;

/**
 * The application's controller: the start-up load, login with password and SMS code, the main
 * menu and the screens it opens (catalogue search, reports, favourites, bills, cards, transfer
 * look-up, feedback, hotline).
 * Request results it does not handle itself go to a PaymentMenuHandler, which shows them.
 */
public final class PaymentController implements CommandListener, ResponseListener {
    public static final Command yesCommand = new Command("Да", Command.OK, 1);
    public static final Command reportCommand = new Command("Отчет", Command.SCREEN, 2);
    static final Command noCommand = new Command("Нет", Command.CANCEL, 2);
    static final Command loginCommand = new Command("Войти", Command.OK, 1);
    static final Command codeCommand = new Command("Подтвердить", Command.OK, 1);
    static final Command searchCommand = new Command("Найти", Command.OK, 1);
    static final Command balanceCommand = new Command("Баланс", Command.SCREEN, 1);
    static final Command paymentsCommand = new Command("Платежи", Command.SCREEN, 2);
    static final Command reportsCommand = new Command("Отчеты", Command.SCREEN, 3);
    static final Command favoritesCommand = new Command("Избранное", Command.SCREEN, 4);
    static final Command billsCommand = new Command("Счета", Command.SCREEN, 5);
    static final Command cardsCommand = new Command("Карты", Command.SCREEN, 6);
    static final Command transfersCommand = new Command("Переводы", Command.SCREEN, 7);
    static final Command feedbackCommand = new Command("Обратная связь", Command.SCREEN, 7);
    static final Command hotlineCommand = new Command("Горячая линия", Command.SCREEN, 7);
    static final Command lookupCommand = new Command("Найти перевод", Command.OK, 1);
    static final Command sendCommand = new Command("Отправить", Command.OK, 1);
    static final Command exitCommand = new Command("Выход", Command.EXIT, 8);
    public static ResponseListener addressBook;
    public static boolean addressLoaded;
    public static final Object menuSource = new Object();

    public final Display mainScreen = new Display(60, "Pocket Purse");
    public final Display passwordScreen = new Display(88, "Вход");
    public final Display addressBookForm = new Display(101, "Избранное");
    private final Display codeScreen = new Display(89, "Код из SMS");
    private final Display searchScreen = new Display(61, "Поиск провайдера");
    private final Display transferScreen = new Display(66, "Поиск перевода");
    private final Display feedbackScreen = new Display(67, "Обратная связь");
    public String savedValues;
    public String savedCardValues;
    private final PaymentMenuHandler results = new PaymentMenuHandler(this);
    private final FormBase phoneField = new FormBase("");
    private final FormBase passwordField = new FormBase("");
    private final FormBase codeField = new FormBase("");
    private final FormBase searchField = new FormBase("");
    private final FormBase senderField = new FormBase("");
    private final FormBase pinField = new FormBase("");
    private final FormBase emailField = new FormBase("");
    private final FormBase messageField = new FormBase("");
    private Provider provider;
    private PaymentItem remembered;
    private String key;

    public PaymentController() {
        Application.requestHandler = this;
        addressBook = this;
        mainScreen.source = menuSource;
        Command[] menu = {balanceCommand, paymentsCommand, reportsCommand, favoritesCommand, billsCommand,
                cardsCommand, transfersCommand, feedbackCommand, hotlineCommand, exitCommand};
        for (int i = 0; i < menu.length; i++) {
            mainScreen.append(Label.createButton(menu[i]));
        }
        phoneField.hint = "Телефон";
        passwordField.hint = "Пароль";
        passwordField.constraints = javax.microedition.lcdui.TextField.PASSWORD;
        codeField.hint = "Код из SMS";
        searchField.hint = "Название или номер провайдера";
        senderField.hint = "Фамилия отправителя";
        pinField.hint = "Код перевода";
        emailField.hint = "E-mail";
        messageField.hint = "Сообщение";
        screen(mainScreen, null);
        screen(passwordScreen, new Widget[]{phoneField, passwordField, Label.createButton(loginCommand)});
        screen(codeScreen, new Widget[]{codeField, Label.createButton(codeCommand)});
        screen(searchScreen, new Widget[]{searchField, Label.createButton(searchCommand)});
        screen(transferScreen, new Widget[]{senderField, pinField, Label.createButton(lookupCommand)});
        screen(feedbackScreen, new Widget[]{emailField, messageField, Label.createButton(sendCommand)});
        addressBookForm.screen.setListener(this);
    }

    private void screen(Display d, Widget[] widgets) {
        for (int i = 0; widgets != null && i < widgets.length; i++) {
            d.append(widgets[i]);
        }
        if (d != mainScreen && d != passwordScreen) {
            d.screen.addCommand(Application.backCommand);
        }
        d.screen.setListener(this);
    }

    /** The start-up load on its own thread with a progress screen, then login or the menu. */
    public void start() {
        final Display progress = new Display(1, "Загрузка");
        final Label message = Label.createText("");
        final ProgressBar bar = new ProgressBar();
        progress.append(message);
        progress.append(bar);
        Display.show(progress);
        final LoadCallback callback = new LoadCallback() {
            private int total = 1;

            public void setMessage(String text) {
                message.setText(text);
                System.out.println(text);
            }

            public void setTotal(int total) {
                this.total = Math.max(1, total);
            }

            public void setProgress(int done) {
                bar.setValue(100 * done / total);
            }
        };
        new Thread(new Runnable() {
            public void run() {
                Requestable[] parts = {AppSettings.getInstance(), UserAccount.getInstance(),
                        ProviderList.getInstance(), BankCatalog.createLoader(), ProviderServices.beeline(),
                        ProviderServices.mts(), ProviderServices.megafon(), ProviderServices.tele2(),
                        PaymentBatch.getInstance(), RennoraProvider.getInstance()};
                for (int i = 0; i < parts.length; i++) {
                    parts[i].load(callback);
                }
                ContactTransferMode.init();
                Display.close(progress);
                reload(null, null);
            }
        }).start();
    }

    /** Shows the main menu when the account holds a token that opens, else the login screen. */
    public void reload(Display from, Command command) {
        UserAccount account = UserAccount.getInstance();
        if (account.getDecryptedToken().length() > 0) {
            Display.show(mainScreen);
        } else {
            phoneField.setText(account.getPhone());
            Display.show(passwordScreen);
        }
    }

    /** Asks for the code the server sent by SMS. */
    public void requestCode(Display from, Command command) {
        codeField.setText("");
        Display.show(codeScreen);
    }

    public void reauthorize(Display from, Command command) {
        Display.close(mainScreen);
        Display.show(passwordScreen);
    }

    /** Step 1 sends the password; a stored token opens with it instead, without a new SMS code. */
    private void login() {
        UserAccount account = UserAccount.getInstance();
        key = passwordField.getText();
        if (account.isTokenEncrypted() && account.getPhone().equals(phoneField.getText())) {
            if (account.storeKey(key)) {
                Display.show(mainScreen);
            } else {
                Display.showAlert("Ошибка", AlertType.ERROR, "Неверный пароль");
            }
            return;
        }
        account.setPhone(phoneField.getText());
        account.setPassword(key);
        account.setStep(1);
        account.confirmOAuthToken(new Login());
    }

    /** The login steps: the password accepted asks for the SMS code, the code gives the token. */
    private final class Login implements ResponseListener {
        public boolean onSuccess(Cancelable request, String message, RequestBuilder builder, int status) {
            UserAccount account = UserAccount.getInstance();
            if (account.getDecryptedToken().length() > 0) {
                account.saveToken(key);
                account.setStep(5);
                account.getStorage().save();
                Display.close(codeScreen);
                Display.close(passwordScreen);
                Display.show(mainScreen);
            } else {
                account.setStep(4);
                requestCode(null, null);
            }
            return true;
        }

        public boolean onServerError(Cancelable request, String message, int status) {
            Display.showAlert("Ошибка", AlertType.ERROR, message);
            return true;
        }

        public boolean onFailure(Cancelable request, String message, RequestBuilder builder) {
            return onServerError(request, message, 0);
        }

        public boolean onTimeout(Cancelable request, String message, RequestBuilder builder) {
            return onServerError(request, message, 0);
        }
    }

    /** Shows the rows a request brought as a list; picking one comes back as event 1. */
    private final class Listing implements ResponseListener {
        private final int id;
        private final String title;

        Listing(int id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean onSuccess(Cancelable request, String message, RequestBuilder builder, int status) {
            Display.close(Display.find(id));
            Display list = new Display(id, title);
            Vector rows = (Vector) request;
            for (int i = 0; i < rows.size(); i++) {
                Label row = Label.createLink(describe(rows.elementAt(i)));
                row.tag = rows.elementAt(i);
                row.setListener(PaymentController.this);
                list.append(row);
            }
            if (rows.size() == 0) {
                list.addText("Нет данных");
            }
            list.screen.addCommand(Application.backCommand);
            list.screen.setListener(PaymentController.this);
            Display.show(list);
            return true;
        }

        public boolean onServerError(Cancelable request, String message, int status) {
            return results.onServerError(request, message, status);
        }

        public boolean onFailure(Cancelable request, String message, RequestBuilder builder) {
            return results.onFailure(request, message, builder);
        }

        public boolean onTimeout(Cancelable request, String message, RequestBuilder builder) {
            return results.onTimeout(request, message, builder);
        }
    }

    private static String describe(Object row) {
        if (row instanceof PaymentItem) {
            PaymentItem p = (PaymentItem) row;
            if (p.kind == 2) {
                return p.date + " " + p.providerName + " " + p.reportAccount + " " + p.amount
                        + (p.status == 2 ? " проведен" : " статус " + p.status);
            }
            if (p.kind == 3) {
                return p.date + " " + p.fromTerminal + (p.comment == null ? "" : " " + p.comment) + " " + p.amount;
            }
            return p.getTitle() + " " + p.amount;
        } else if (row instanceof Recipient) {
            Recipient r = (Recipient) row;
            return r.toNameFirst + " " + r.toName + ", " + r.city + ", " + r.bank;
        } else if (row instanceof CardInfo) {
            CardInfo c = (CardInfo) row;
            return c.getPan() + " до " + c.getExpiryFormatted() + ", " + c.getBalance();
        }
        return String.valueOf(row);
    }

    public void loadPayments(Display from, Command command) {
        new PaymentBatch().getPaymentsReportByPeriod(2, new Listing(62, "Отчет за неделю"));
    }

    public void loadCards() {
        CardList.getInstance().fetchCards(new Listing(63, "Карты"));
    }

    public void openPayment(Display from, PaymentItem item, PaymentItem other) {
        PaymentForm.startPayment(item != null ? item : other);
    }

    public void refreshPayment(Display form, PaymentItem item) {
        Display.close(form);
        PaymentForm.startPayment(item);
    }

    public static String accessTokenOf(PaymentController controller) {
        return UserAccount.getInstance().getDecryptedToken();
    }

    public static Provider providerOf(PaymentController controller) {
        return controller.provider;
    }

    public static void rememberItem(PaymentController controller, PaymentItem item) {
        controller.remembered = item;
    }

    public static void startTransfer(PaymentController controller, Provider provider) {
        controller.provider = provider;
        PaymentForm.startPayment(new PaymentItem(provider));
    }

    private void search(String term) {
        SearchEngine engine = ProviderRegistry.newSearch();
        engine.setUpdateCallback(new Runnable() {
            public void run() {
            }
        });
        PaymentBatch found = new PaymentBatch();
        engine.search(term, found);
        new Listing(64, "Найдено: " + found.size()).onSuccess(found, null, null, 0);
    }

    /** A row picked in a list: open the provider or favourite, pay the bill, choose the card. */
    private void pick(final Object row) {
        if (row instanceof Provider && ((Provider) row).parentId == 929) {
            provider = (Provider) row;
            PaymentForm.startPayment(new PaymentItem(provider));
        } else if (row instanceof Provider) {
            provider = (Provider) row;
            provider.fetchFields(new ProviderFieldsHandler(provider));
        } else if (row instanceof Recipient) {
            provider = new ProviderRegistry().findById(1895);
            provider.fetchFields(new AddressLoadHandler(provider, (Recipient) row));
        } else if (row instanceof PaymentItem && ((PaymentItem) row).kind == 3) {
            PaymentBatch.getInstance().changeBill((PaymentItem) row, results);
        } else if (row instanceof PaymentItem && ((PaymentItem) row).kind == 1) {
            final PaymentAckListener delete = new PaymentAckListener((PaymentItem) row);
            Display.showDialog(-1, "Избранное", AlertType.CONFIRMATION, "Удалить \"" + describe(row)
                    + "\" из избранного? \"Нет\" откроет платеж.", new Command[]{yesCommand, noCommand},
                    new CommandListener() {
                        public void onCommand(Widget source, short event) {
                            delete.onCommand(source, event);
                            if (source.getCommand() == noCommand) {
                                openPayment(null, (PaymentItem) row, null);
                            }
                        }
                    });
        } else if (row instanceof CardInfo) {
            CardStore.card = (CardInfo) row;
            Display.showAlert("Карты", AlertType.INFO, "Выбрана карта " + ((CardInfo) row).getPan());
        }
    }

    public void onCommand(Widget source, short event) {
        Command c = source.getCommand();
        if (event == 1 && source instanceof Label) {
            pick(source.tag);
        } else if (event != 3) {
            return;
        } else if (c == loginCommand) {
            login();
        } else if (c == codeCommand) {
            UserAccount.getInstance().verificationCode = codeField.getText();
            UserAccount.getInstance().confirmOAuthToken(new Login());
        } else if (c == balanceCommand) {
            UserAccount.getInstance().ping(results);
        } else if (c == paymentsCommand) {
            Display.show(searchScreen);
        } else if (c == searchCommand) {
            search(searchField.getText());
        } else if (c == reportsCommand || c == reportCommand) {
            loadPayments(null, null);
        } else if (c == favoritesCommand) {
            PaymentBatch.getInstance().getAddressBook(new Listing(101, "Избранное"));
        } else if (c == billsCommand) {
            new PaymentBatch().listMonthlyBills(new Listing(65, "Счета"));
        } else if (c == cardsCommand) {
            loadCards();
        } else if (c == transfersCommand) {
            Display.show(transferScreen);
        } else if (c == lookupCommand) {
            AnelikRequest.getInstance().request(new Listing(68, "Переводы"), senderField.getText(), pinField.getText());
        } else if (c == feedbackCommand) {
            Display.show(feedbackScreen);
        } else if (c == sendCommand) {
            new FeedbackRequest().initialize(UserAccount.getInstance().getPhone(), emailField.getText(),
                    messageField.getText(), 1, results);
        } else if (c == hotlineCommand) {
            Display.showDialog(-1, "Горячая линия", AlertType.CONFIRMATION, "Позвонить в службу поддержки?",
                    new Command[]{yesCommand, noCommand}, new HotlineCallListener());
        } else if (c == exitCommand) {
            App.midlet.notifyDestroyed();
        } else if (c == Application.backCommand) {
            Display.back();
        }
    }

    public boolean onSuccess(Cancelable request, String message, RequestBuilder builder, int status) {
        return results.onSuccess(request, message, builder, status);
    }

    public boolean onServerError(Cancelable request, String message, int status) {
        return results.onServerError(request, message, status);
    }

    public boolean onFailure(Cancelable request, String message, RequestBuilder builder) {
        return results.onFailure(request, message, builder);
    }

    public boolean onTimeout(Cancelable request, String message, RequestBuilder builder) {
        return results.onTimeout(request, message, builder);
    }
}
