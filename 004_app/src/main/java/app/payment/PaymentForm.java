/*
 * Builds and drives the generic payment form and routes each payment to the right screen.
 * startPayment sends a resolved item to a dedicated screen for certain provider ids and otherwise
 * to showPaymentForm. showPaymentForm picks a PaymentForm subclass, fills and shows its Display,
 * and then either requests cross rates or draws the rate row. initForm lays out the title, extra
 * fields, amount pair, commission labels, method chooser, comment and favorite controls in that
 * order, and later updates insert rows next to these anchors. User events return through
 * onCommand, and request replies through the ResponseListener methods, which handle cross-rate and
 * address-book replies here and pass all others to Application.requestHandler.
 */
package app.payment;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import app.airline.Airline;
import app.airline.AirlinePaymentForm;
import app.bank.PaymentScreen;
import app.bank.WalletPaymentScreen;
import app.billing.BillingForm;
import app.billing.BillingScreen;
import app.card.CardScreen;
import e.country.CountrySelectForm;
import app.faq.ChoiceList;
import app.faq.Widget;
import app.faq.CommandListener;
import app.faq.Display;
import app.faq.FormBase;
import app.faq.Label;
import app.internet.InternetForm;
import app.mobile.MobileForm;
import app.mobile.MobileScreen;
import app.payment.model.Amount;
import app.payment.model.Option;
import app.payment.model.Rate;
import e.payparams.PayParams;
import app.rates.CrossRates;
import app.transfer.ReceiptPrinter;
import app.rennora.ui.CardTransferForm;
import app.rennora.RennoraForm;
import app.rennora.RennoraScreen;
import app.util.XmlUtil;
import app.wallet.WalletTransferForm;

public class PaymentForm implements ResponseListener, CommandListener {
	/**
	 * Static, so one Command object is shared by every form instance; onCommand matches it by
	 * identity to open the method chooser.
	 */
	private static Command paymentMethodCommand = new Command("Способ оплаты", Command.SCREEN, 10);
	private ChoiceList paymentMethodList;

	/**
	 * The single Display owned by this form; every row is inserted into or removed from its items
	 * vector, and showPaymentForm shows it only if it is not already current.
	 */
	protected final Display form = new Display();
	protected PaymentItem payment;

	private FormBase titleField;
	private Label methodItem;
	protected final Label sumLabel = new Label("");
	protected final Label amountLabel = new Label("Сумма к списанию:");
	protected app.faq.PaymentForm amountField;
	protected app.faq.PaymentForm resultField;
	private final Label rateLabel = new Label("Справочный курс: ");
	/**
	 * Stays null until updateRate first finds that the selected method's currency differs from the
	 * amount currency; after that it is rebuilt on every call.
	 */
	private app.faq.PaymentForm rateField = null;
	private CrossRates crossRates = CrossRates.getInstance();
	private Label commissionLabel = new Label("");
	private Label fixedCommissionLabel = new Label("");
	private Label limitsLabel = new Label("");
	private Label bonusLabel = new Label("");
	private Label bankLabel = new Label("");
	private Label additionalCommissionLabel = new Label("");
	private Label dateLabel = new Label("");
	private Label favoriteItem;

	protected Label commentLabel;
	protected FormBase commentField;

	public static void startPayment(PaymentItem paymentItem) {
		// The item is replaced by its resolved form before any provider id is read, so the routing
		// below uses the resolved provider.
		paymentItem = paymentItem.resolve();

		// Checked first, so a provider under parent 929 goes to PaymentScreen even if a later
		// branch would match its id; ids 628 and 21377 are excluded and fall through.
		if (paymentItem.getProvider().parentId == 929
				&& paymentItem.getProvider().providerId != 628
				&& paymentItem.getProvider().providerId != 21377) {

			new PaymentScreen().start(paymentItem);
		}
		else if (paymentItem.getProvider().providerId == 1973){
			new BillingScreen().start(paymentItem);
		}
		else if (paymentItem.getProvider().providerId == 21303){
			new MobileScreen().start(paymentItem);
		}
		else if (paymentItem.getProvider().providerId == 1715){
			new CardScreen().start(paymentItem);
		}
		else if (paymentItem.getProvider().providerId == 1472){
			new RennoraScreen(paymentItem);
		}
        else {
			// Any provider not matched above gets the form-based flow.
			showPaymentForm(paymentItem);
		}
	}

	public static void showPaymentForm(PaymentItem paymentItem) {

		PaymentForm paymentForm = null;

		// Only the listed ids get a dedicated subclass; any other id leaves paymentForm null here.
		switch (paymentItem.getProvider().providerId) {
		case 99:
			paymentForm = new WalletTransferForm();
			break;
		case 198:
			paymentForm = new InternetForm();
			break;
		case 944:
			paymentForm = new CardTransferForm();
			break;
		case 1895:
			paymentForm = new ReceiptPrinter();
			break;
		case 21377:
			paymentForm = new PayParams();
			break;
		case 1472:
			paymentForm = new RennoraForm();
			break;

		case 1960:
		case 1963:
		case 20082:
		case 21012:
		case 21013:
			// The five ids share one class, which receives the provider id to tell them apart.
			paymentForm = new RetryableScreen(paymentItem.getProvider().providerId);
			break;

		case 1973:
			paymentForm = new BillingForm();
            break;
        case 20243:
            paymentForm = new CountrySelectForm();
            break;
        case 21303:
            paymentForm = new MobileForm();
            break;
		}

		// These overrides run after the switch, so the last matching rule wins: a provider under
		// parent 929 gets WalletPaymentScreen even if its id or its parent's id matched earlier.
		if (paymentItem.getProvider().getParent() != null && paymentItem.getProvider().getParent().providerId == Airline.defaultCode) {
			paymentForm = new AirlinePaymentForm();
		}

		if (paymentItem.getProvider().parentId == 929
				&& paymentItem.getProvider().providerId != 628
				&& paymentItem.getProvider().providerId != 21377) {

			paymentForm = new WalletPaymentScreen();
		}

        // Fallback to the base form when no rule above chose a subclass.
        if (paymentForm == null) {
			paymentForm = new PaymentForm();
		}

		// fillParams runs before initForm, so hidden parameters are present before the visible
		// fields are built.
		paymentForm.fillParams(paymentItem);
		paymentForm.initForm(paymentItem);

		if (Display.getCurrent() != paymentForm.form) {
			Display.show(paymentForm.form);
		}

		// Collects the id of every payment method entry of the provider, in entry order, for the
		// rate check below.
		int[] methodIds = new int[paymentForm.payment.getProvider().getEntries().size()];

		for (int i = 0; i < paymentForm.payment.getProvider().getEntries().size(); i++) {
			methodIds[i] = ((Option) paymentForm.payment.getProvider().getEntries().elementAt(i)).getId();
		}

		// курсы запрашиваются, если хотя бы для одного способа оплаты курс неизвестен
		boolean needCheckRate = false;

		for (int i = 0; i < methodIds.length; i++) {
			// One unknown rate is enough; the loop keeps going after setting the flag, but the
			// result is the same.
			if (CrossRates.getRate(paymentForm.payment.getProvider().getDefaultRate().getCode(), methodIds[i]) == 0) {
				needCheckRate = true;
			}
		}

		// The form is passed as listener. A successful reply redraws the rate row in
		// onSuccess. A failed one closes the form in the other handlers.
		if (needCheckRate) {
			paymentForm.crossRates.request(paymentForm);
		}
		else {
			paymentForm.updateRate();
		}
	}

	/** Adds the fields a form sends without showing them. */
	protected void fillParams(PaymentItem item) {
	}

	protected void initForm(PaymentItem paymentItem) {
		// Everything below reads the provider through this field, so it must be set first.
		payment = paymentItem;

		// Both fields use the provider's default rate currency; resultField is later made
		// read-only and shows the converted amount.
		amountField = app.faq.PaymentForm.createAmountForm(payment.getProvider().getDefaultRate().getCode());
		resultField = app.faq.PaymentForm.createAmountForm(payment.getProvider().getDefaultRate().getCode());

		// Outside mode 1 the stored amount is replaced by the new field's amount, while in mode 1
		// the amount already held by the item is kept and shown by updateAmount.
		if (payment.mode != 1) {
			payment.amount = amountField.getAmount();
		}

		amountField.setListener(this);
		form.setTitle(payment.getTitle());

		// Order matters: later steps find their insert position from rows added earlier (labels
		// after resultField, method rows before the comment), so reordering these calls changes
		// the layout.
		addCommands();
		initTitleField();
		initFields();
		updateAmount();
		updateLabels();
		buildMethodList();
		initComment();
		initFavorite();
	}

	protected void addCommands() {
		form.screen.addCommand(Application.backCommand);
		form.screen.addCommand(Application.payCommand);

		// Only mode 1 gets the Next command, which onCommand handles by registering the payment
		// instead of paying.
		if (payment.mode == 1) {
			form.screen.addCommand(Application.nextCommand);
		}

		form.screen.setListener(this);
	}

	/**
	 * Rebuilds the method label and chooser in place. If methodItem is already on the form at
	 * index p, idx becomes p-1 and the two pre-increments insert the new rows at p and p+1, where
	 * the old ones were; otherwise idx starts at the list end.
	 */
	private void buildMethodList() {
		int idx;
		if ((idx = form.items.indexOf(methodItem)) == -1) {
			idx = form.items.size();
		}

		idx--;

		form.remove(methodItem);
		form.remove(paymentMethodList);
		form.remove(form.createSpacer(250));
		form.remove(form.createSpacer(10));

		Label selectedItem = null;
		Vector items = new Vector();
		Vector methods = payment.getProvider().getEntries();
		// The provider's entries are copied before sorting so XmlUtil.sort reorders the copy and
		// leaves the provider's own vector as it was.
		Vector sorted = new Vector(methods.size());
		for (Enumeration e = methods.elements(); e.hasMoreElements();) {
			sorted.addElement(e.nextElement());
		}
		XmlUtil.sort(sorted);

		for (Enumeration e = sorted.elements(); e.hasMoreElements();) {
			Option method = (Option) e.nextElement();

			Label item = Label.create(method.getName(), null);
			item.tag = method;
			items.addElement(item);

			// Matched by identity against the provider's selected Option; if none matches,
			// selectedItem stays null and that null is passed to select.
			if (method == payment.getProvider().getSelected()) {
				selectedItem = item;
			}
		}

		form.screen.addCommand(paymentMethodCommand);
		paymentMethodList = new ChoiceList("Способ оплаты", items);
		// Selection is reported to a MethodSelectListener holding this form rather than to
		// onCommand.
		paymentMethodList.setListener(new MethodSelectListener(this));
		paymentMethodList.select(selectedItem);

		methodItem = new Label("Способ оплаты");

		if (!form.items.contains(form.createSpacer(450))) {
			form.insert(methodItem, ++idx);
			methodItem.id = 450;
		}

		if (!form.items.contains(form.createSpacer(550))) {
			form.insert(paymentMethodList, ++idx);
			paymentMethodList.id = 550;
		}
	}

	protected final void selectMethod(Option method) {
		// validateAmount(true) always passes; it is called only to copy the entered amount into
		// payment.amount before updateAmount reloads amountField from payment.amount, so the
		// user's entry survives the method switch.
		payment.getProvider().setSelected(method);
		validateAmount(true);
		addCommands();
		updateAmount();
		updateLabels();
		buildMethodList();
		form.focus(amountField);
	}

	/** Runs the amount-change path again, e.g. after the currency changed. */
	protected final void recalculate() {
		// Type 0 is the amount-change branch of onCommand, which reapplies limits, recomputes
		// resultField and redraws the rate row.
		onCommand(amountField, (short) 0);
	}

	protected final void refresh() {
		updateRate();
	}

	protected void initTitleField() {
		// The field is always created so validateTitle and the favorite toggle can use it, but it
		// is added to the form here only in mode 1.
		titleField = new FormBase(payment.favoriteName);
		titleField.hint = "Название избранного платежа";

		if (payment.mode == 1) {
			form.append(new Label(XmlUtil.format("Название:")));
			form.append(titleField);
		}
	}

	protected void initFields() {
		FieldList vector = payment.getExtras();
		// The phone entry, when present, is added first; the loop below skips it by identity so it
		// is not added twice.
		ExtraEntry phone = vector.getPhone();

		if (phone != null) {
			addField(phone);
		}

		for (int i = 0, count = vector.size(); i < count; i++) {
			ExtraEntry extra = (ExtraEntry) vector.elementAt(i);

			boolean isChoice = (extra.options != null && extra.options.size() > 0);

			// Entries with options become choice lists and the rest become text fields; invisible
			// or hidden entries get no control and their item stays null.
			if (extra != phone && extra.isVisible() && !extra.hidden && !isChoice) {
				addField(extra);
			}
			else if (extra != phone && extra.isVisible() && !extra.hidden && isChoice) {
				form.addText(XmlUtil.format(extra.title));

				Vector items = new Vector(extra.options.size());
					for (int j = 0; j < extra.options.size(); j++) {
						items.addElement(Label.create(
								(String) extra.optionLabels.elementAt(j),
								(Image) extra.options.elementAt(j)));
					}

					ChoiceList choice = new ChoiceList(extra.title,
							items);

					// A stored value preselects the matching option; an empty or null value
					// selects nothing, which validateField later rejects for a required entry.
					if (extra.value != null && extra.value.length() > 0) {
						choice.select(extra.value);
					}
					else {
						choice.select(null);
					}

					choice.setListener(this);
					this.form.append(choice);
					// Storing the control on the entry is how validateField and validateRequired
					// later read the user's choice back.
					extra.item = choice;
				}			
		}
	}

	protected void addField(ExtraEntry extra) {
		form.addText(XmlUtil.format(extra.title));

		// Pattern, length and value are read before prepare() is called, so the field is built
		// from the values as they were before that call.
		String pattern = extra.pattern;
		int size = extra.maxLength;
		String value = extra.value;

		extra.prepare();
		payment.getProvider();
		
		app.faq.PaymentForm field = app.faq.PaymentForm.createFromPattern(pattern, size, value);

		form.append(field);
		extra.item = field;
	}

	/**
	 * sumLabel and amountField are appended only the first time; on later calls amountLabel and
	 * resultField are removed and reinserted right after amountField, giving the order sumLabel,
	 * amountField, amountLabel, resultField.
	 */
	protected void updateAmount() {
		Provider provider = payment.getProvider();
		sumLabel.setText("Сумма к зачислению:");

		if (!form.items.contains(sumLabel)) {
			form.append(sumLabel);
		}

		// A fixed-amount provider shows its rateCheck amount and the field is locked; otherwise
		// the payment's own amount is shown and editable.
		amountField.setAmount(provider.isFixedAmount() ? provider.rateCheck : payment.amount);
		amountField.editable = !provider.isFixedAmount();

		if (!form.items.contains(amountField)) {
			form.append(amountField);
		}

		int idx = form.items.indexOf(amountField);

		form.remove(amountLabel);
		form.remove(resultField);

		addAmountFields(provider, idx); // два поля - "сумма списания" и
										// "сумма зачисления"
	}

	protected final void addAmountFields(Provider provider, int idx) {
		// idx is amountField's index, so the label goes just below it and resultField, inserted
		// last, goes below the label.
		form.insert(amountLabel, ++idx);

		applyLimits(provider, amountField.getAmount());

		resultField.setAmount(provider.getSelected().convert(amountField.getAmount()));
		resultField.editable = false;

		// The same path as an amount edit, so limits, conversion and the rate row are brought up
		// to date before resultField is placed.
		onCommand(amountField, (short) 0);

		form.insert(resultField, ++idx);
	}

	protected final void updateRate() {
		form.remove(rateLabel);

		if (rateField != null) {
			form.remove(rateField);
		}

		// The rate row is shown only when the selected method's id differs from the entered
		// amount's currency; when they match, the rows are just removed and the form refreshed.
		if (payment != null && payment.getProvider().getSelected().getId() != amountField.getAmount().currency) {
			rateField = app.faq.PaymentForm.createFromPattern("\\w*", 30, null);
			rateField.editable = false;
			// findInsertIndex is called again for the second insert because the first one shifts
			// methodItem down. This leaves rateLabel, then rateField, then methodItem.
			form.insert(rateLabel, findInsertIndex());
			form.insert(rateField, findInsertIndex());

			// справочный курс: пример пересчета суммы в валюту способа оплаты
			int currency = amountField.getAmount().currency;
			int methodId = payment.getProvider().getSelected().getId();
			// A fixed sample of 100 in the amount currency is converted to the method's currency
			// and shown as "sample = converted" in the read-only field.
			Amount sample = new Amount(100L, currency);
			Amount converted = sample.toCurrency(methodId);
			rateField.fillFieldsTrimmed(sample.toString() + " = " + converted.toString());
		}

		form.refresh();
	}

	/**
	 * Returns methodItem's index, or commentLabel's if methodItem is not on the form, so rate rows
	 * land just above the method chooser or, failing that, above the comment.
	 */
	private int findInsertIndex() {
		int idx;
		if ((idx = form.items.indexOf(methodItem)) == -1) {
			idx = form.items.indexOf(commentLabel);
		}

		return idx;
	}

	protected final void updateLabels() {
		Option paymentMethod = payment.getProvider().getSelected();

		// Every label is removed first so repeated calls do not stack copies; only the ones that
		// apply are reinserted.
		form.remove(commissionLabel);
		form.remove(fixedCommissionLabel);
		form.remove(bonusLabel);
		form.remove(bankLabel);
		form.remove(additionalCommissionLabel);
		form.remove(dateLabel);
		form.remove(limitsLabel);

		int idx;
		// Labels are placed after resultField, or after amountField when resultField is not on the
		// form, each pre-increment putting the next label one row lower.
		if ((idx = form.items.indexOf(resultField)) == -1) {
			idx = form.items.indexOf(amountField);
		}

		/* Ограничения по мультивалюте */
		String commis=null;
		// For a multi-currency provider the text lists one line per rate band, showing its lower
		// bound, upper bound and commission.
		if (payment.getProvider().isMultiCurrency()) {
			commis="Комиссия: ";
		for (int i = 0; i < payment.getProvider().getRates().size(); i++) {
			commis += "\nот " + ((Rate) payment.getProvider().getRates().elementAt(i)).getFrom().toString()
					+ " до "+ ((Rate) payment.getProvider().getRates().elementAt(i)).getTo().toString()
					+  " - "+ ((Rate) payment.getProvider().getRates().elementAt(i)).getCommission().toString();
			}
		}
		
		/* Ограничения по минимальной сумме с комиссией */
		amountField.getAmount();
		double percent = paymentMethod.getCommission().getPercent();
		Amount minComm = paymentMethod.getCommission().getMin();
		Amount maxComm = paymentMethod.getCommission().getMax();
		Amount fixedComm = paymentMethod.getCommission().getFixed();

		String message = "";
		if (!AppSettings.isEmpty(commis)) {
			message = commis;
		}

		double additionalCommission = paymentMethod.getAdditionalCommission();
		// Percent, maximum and minimum are appended only when a percent commission exists;
		// commissionLabel is inserted even when its text ends up empty.
		if (percent != 0) {
			message += "Комиссия: " + percent + "%";

			if (maxComm != null) {
				message += ". Не более " + maxComm.toString();
			}

			if (minComm != null) {
				message += ". Не менее " + minComm.toString();
			}
		}

		commissionLabel.setText(message);
		form.insert(commissionLabel, ++idx);

		// The additional-commission label appears only when that value is non-zero; a few method
		// codes get a named suffix and any other code gets a plain colon.
		if ((additionalCommission != 0)) {
			String add_comm_message= "Дополнительная коммисия";
			switch (paymentMethod.getCode()){
				case 1004:
					add_comm_message+="Билайн:";
					break;
				case 1800:
					add_comm_message+="МТС:";
					break;
				case 1801:
					add_comm_message+="МегаФон:";
					break;
				default:
					add_comm_message+=":";
					break;
			}
			additionalCommissionLabel.setText(add_comm_message+" "+additionalCommission+"%");
			form.insert(additionalCommissionLabel, ++idx);
		}

		/* Вывод минимальной и максимальной суммы на оплату с учетом комиссии */
		Amount minWithComm = paymentMethod.getCommission().getMinWithCommission();
		Amount maxWithComm = paymentMethod.getCommission().getMaxWithCommission();
		String commissionMessage="";


		// Each bound adds its own line only when present; limitsLabel is always inserted, with
		// empty text if neither bound exists.
		if(minWithComm!=null){
			commissionMessage += "Минимальная сумма платежа с учетом комиссии: ";
			commissionMessage += minWithComm+"\n";
		}
		if(maxWithComm!=null){
			commissionMessage += "Максимальная сумма платежа с учетом комиссии: ";
			commissionMessage += maxWithComm+"\n";
		}

		limitsLabel.setText(commissionMessage);
		form.insert(limitsLabel, ++idx);

		// The fixed commission is not shown for multi-currency providers, whose band text above
		// already covers their commissions.
		if (fixedComm != null && !payment.getProvider().isMultiCurrency()) {
			String message_fix = "Фиксированная комиссия: ";
			message_fix += fixedComm.toString();

			fixedCommissionLabel.setText(message_fix);
			form.insert(fixedCommissionLabel, ++idx);
		}

		amountField.setListener(this);

	}

	protected void initComment() {
		form.append(commentLabel = new Label(XmlUtil.format("Комментарий:")));
		form.append(commentField = new FormBase(payment.comment));
		commentField.hint = "Комментарий к платежу";
	}

	protected void initFavorite() {
		// Only mode 0 offers the add-to-favorites link; the closing button is Next in mode 1 when
		// no favorite name is set, and Pay in every other case.
		if (payment.mode == 0) {
			favoriteItem = Label.createLink("Добавить в избранные");
			favoriteItem.setListener(this);
			form.append(favoriteItem);
		}

		if (payment.mode == 1
				&& (payment.favoriteName == null || payment.favoriteName.length() == 0)) {
			form.append(Label.createButton(Application.nextCommand));
		}
		else {
			form.append(Label.createButton(Application.payCommand));
		}
	}

	private boolean validateTitle() {
		// The title is required when the favorite box is checked or in mode 1; a title made only
		// of spaces fails, but an accepted title is stored untrimmed.
		if ((favoriteItem != null && favoriteItem.isChecked() && titleField != null) || payment.mode == 1) {

			if (titleField.getText().trim().length() == 0) {
				form.focus(titleField);
				Display.showAlert("Ошибка", AlertType.ERROR, "Укажите название избранного платежа");
				return false;
			}

			payment.favoriteName = titleField.getText();
		}

		// An empty comment is stored as null, not as an empty string.
		payment.comment = (commentField.getText().length() == 0) ? null : commentField.getText();
		return true;
	}

	protected final boolean validateRequired() {
		boolean valid = true;
		FieldList vector = payment.getExtras();
		int i = 0; 
		for (int count = vector.size(); i < count; i++) {
			ExtraEntry extra = (ExtraEntry) vector.elementAt(i);

			// Stops at the first invalid required entry so only one alert is shown. Non-required
			// entries are copied back from their controls without validation.
			if (extra.required && !validateField(extra)) {
				valid = false;
				break;
			}
			else if (!extra.required && extra.item != null) {
				if (extra.options != null && extra.options.size() > 0) {
					// Choice controls return the selected value and text controls their display
					// text; entries without a control keep their current value.
					extra.value = (String) ((ChoiceList) extra.item).getSelectedValue();
				}
				else {
					extra.value = ((app.faq.PaymentForm) extra.item).getDisplayText();
				}
			}
		}

		return valid;
	}

	protected final boolean validateField(ExtraEntry extra) {
		
		app.faq.PaymentForm field = null;

		// Entries without a control (item null) pass; a choice entry fails only when nothing is
		// selected.
		if (extra.options != null && extra.options.size() > 0) {
			ChoiceList choice = (ChoiceList) extra.item;
			if (choice == null)
				return true;

			if (choice.getSelectedValue() == null) {

				form.focus(choice);
				Display.showAlert("Ошибка", AlertType.ERROR, "Неверно указан реквизит: \""
						+ extra.title + "\"");
				return false;
			}
			else {
				extra.value = (String) choice.getSelectedValue();
			}
		}
		else {
			field = (app.faq.PaymentForm) extra.item;
			if (field == null)
				return true;

			// Both isComplete() and isValid() must pass; either failure gives the same alert.
			if (!field.isComplete()) {
				form.focus(field);
				Display.showAlert("Ошибка", AlertType.ERROR, "Неверно указан реквизит: \""
						+ extra.title + "\"");
				return false;
			}

			if (!field.isValid()) {
				form.focus(field);
				Display.showAlert("Ошибка", AlertType.ERROR, "Неверно указан реквизит: \""
						+ extra.title + "\"");
				return false;
			}

			payment.getProvider();
			extra.prepare();

			extra.value = field.getDisplayText();
		}

		return true;
	}

	protected final boolean validateAmount(boolean forcePass) {
		// With forcePass the amount and total are copied even when zero; without it a zero amount
		// focuses the field, shows an alert and returns false.
		if (forcePass || !amountField.getAmount().isZero()) {
			payment.amount = amountField.getAmount();
			payment.total = resultField.getAmount();
			return true;
		}

		form.focus(amountField);
		Display.showAlert("Ошибка", AlertType.ERROR, "Укажите сумму");

		return false;
	}

	public void release() {
		// A new batch holding only this payment is sent for authorisation, with this form
		// receiving the reply.
		PaymentBatch batch = new PaymentBatch();
		batch.addElement(payment);
		batch.payAuth(this);
	}

	private void register(ResponseListener listener) {
		PaymentBatch.getInstance().addAddressBookItem(payment, listener);
	}

	public void onCommand(Widget sender, short type) {
		// Type 3 is handled as a command press, type 1 as a state change of the favorite link, and
		// type 0 as an amount edit; other types do nothing.
		Command command = sender.getCommand();

		if (type == 3) {
			if (command == Application.backCommand) {
				// The selected method is cleared before closing, so the next opening of this
				// provider starts without a selection.
				payment.getProvider().setSelected(null);
				openPaymentList();
			}
			else if (command == Application.nextCommand) {
				// Checks short-circuit left to right, so only the first failure shows an alert;
				// Next forces the amount check, so a zero amount is accepted here but not for Pay.
				boolean valid = validateTitle() && validateRequired() && validateAmount(true);
				if (!valid) {
					return;
				}
				else {
					register(this);
				}
			}
			else if (command == Application.payCommand) {
				boolean valid = validateTitle() && validateAmount(false) && validateRequired();
				if (!valid) {
					return;
				}
				else {
					PaymentStarter starter = PaymentStarter.create(payment);
					// The starter's form gets the favorite command with this form as listener, so
					// that command comes back here while the starter's screen is open.
					starter.setFavorite(isFavoriteSelected());
					starter.getForm().screen.addCommand(Application.favoriteCommand);
					starter.getForm().screen.setListener(this);
					starter.start();
				}
			}
			else if (command == Application.favoriteCommand) {
				if (isFavoriteSelected()) {
					register(new FavoriteRequest(this));
				}
				else {
					release();
				}
			}

			// Checked outside the else-if chain, so it runs whatever the branches above did.
			if (command == paymentMethodCommand && paymentMethodList != null) {
				paymentMethodList.open();
				return;
			}
		}
		else if (type == 1) {
			if (sender == favoriteItem) {
				if (favoriteItem.isChecked()) {
					// Checking the link shows titleField directly below it; unchecking removes it
					// again.
					int idx = form.items.indexOf(favoriteItem);
					form.insert(titleField, ++idx);
				}
				else {
					form.remove(titleField);
				}

				return;
			}
		}
		else if (type == 0) {
			if (sender == amountField) {
				applyLimits(payment.getProvider(), amountField.getAmount());
				
	            Amount convertedAmount;
	            // Single-currency providers convert through the selected method; multi-currency
	            // ones first move the amount into the method's currency and then apply the default
	            // rate.
	            if (!payment.getProvider().isMultiCurrency()) {
	                convertedAmount = payment.getProvider().getSelected().convert(amountField.getAmount());
	            }
	            else {
	                int methodId = payment.getProvider().getSelected().getId();
	                convertedAmount = payment.getProvider().getDefaultRate().convert(amountField.getAmount().toCurrency(methodId));
	            }
	            
	            updateRate();
	            resultField.setAmount(convertedAmount);
	            return;
			}
		}
	}

	private void applyLimits(Provider provider, Amount currentLimit) {
		if (provider.isMultiCurrency()) {
			Amount sum = currentLimit;
			for (int i = 0; i < provider.getRates().size(); i++) {
				Amount minSum = ((Rate) provider.getRates().elementAt(i)).getFrom();
				Amount maxSum = ((Rate) provider.getRates().elementAt(i)).getTo();
				// A band is added when its lower bound compares at or below the sum and its upper
				// bound at or above it, so both ends count and a sum on a shared bound matches
				// both bands.
				if (minSum.compare(sum) <= 0 && maxSum.compare(sum) >= 0) {
					payment.getProvider().addRange((Rate) provider.getRates().elementAt(i));
				}
			}
		}
	}

	private boolean isFavoriteSelected() {
		if (favoriteItem == null) {
			return false;
		}
		return favoriteItem.isChecked();
	}

	public void openPaymentList() {
		// A null extras list is treated as empty.
		int count = payment.getExtras() != null ? payment.getExtras().size() : 0;

		for (int i = 0; i < count; ++i) {
			((ExtraEntry) payment.getExtras().elementAt(i)).item = null;
		}

		favoriteItem = null;
		titleField = null;
		commentField = null;

		payment = null;

		// The previous screen is restored only if this form is still on display, so a close
		// triggered while another screen is shown leaves that screen in place.
		if (Display.getCurrent() == form) {
			Display.restore();
		}

		System.gc();
	}

	public final boolean onFailure(Cancelable request, String message, RequestBuilder builder) {
		if (request != null && request.getRequestName().equals("get-cross-rates")) {
			// A null payment means the form was already closed, so the reply is consumed without
			// an alert.
			if (payment == null) {
				return true;
			}
			// The title is read before openPaymentList, which sets payment to null.
			String title = payment.getTitle();
			openPaymentList();
			Display.showAlert(title, AlertType.INFO, "Не удалось получить обменный курс для данного провайдера.");

			return true;
		}
		else {
			return Application.requestHandler.onFailure(request, message, builder);
		}
	}

	public final boolean onTimeout(Cancelable request, String mes, RequestBuilder builder) {
		// Same handling as onFailure: a cross-rate timeout closes the form and shows the title
		// with an info alert.
		if (request != null && request.getRequestName().equals("get-cross-rates")) {
			if (payment == null) {
				return true;
			}
			String title = payment.getTitle();
			openPaymentList();
			Display.showAlert(title, AlertType.INFO, "Не удалось получить обменный курс для данного провайдера.");

			return true;
		}
		else {
			return Application.requestHandler.onTimeout(request, mes, builder);
		}
	}

	public boolean onServerError(Cancelable request, String message, int code) {
		// A server error on the cross-rate request closes the form in the same way; any other
		// request goes to the shared handler.
		if (request != null && request.getRequestName().equals("get-cross-rates")) {
			if (payment == null) {
				return true;
			}
			String title = payment.getTitle();
			openPaymentList();
			Display.showAlert(title, AlertType.INFO, "Не удалось получить обменный курс для данного провайдера.");

			return true;
		}
		else {
			return Application.requestHandler.onServerError(request, message, code);
		}
	}

	public boolean onSuccess(Cancelable request, String result, RequestBuilder builder, int code) {
		if (request != null && request.getRequestName().equals("add-ab-item")) {
			// After an address-book add the address-book screen is shown and the server's text is
			// displayed, with this form as the alert's listener.
			Display.showScreen(Application.requestHandler.addressBookForm);
			Display.showAlertWithListener("Pocket Pay", AlertType.INFO, result, this);

			return true;
		}
		else if (request != null && request.getRequestName().equals("get-cross-rates")) {
			// Fresh rates only redraw the rate row; the converted amount in resultField is not
			// recomputed here.
			updateRate();

			return true;
		}
		else {
			return Application.requestHandler.onSuccess(request, result, builder, code);
		}
	}
}
