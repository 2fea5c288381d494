/*
 * Walks a tree of BankEntry nodes one screen at a time. start loads the provider's bank catalog,
 * takes the entry list from the payment item's extras, and calls showNode(null), which queues
 * root-level entries on pendingNodes and shows the first one. Each screen shows choice labels for
 * kind-1 children and input fields for kind-0 entries. On NEXT, onCommand copies the entered
 * values back into the nodes, then goes into the selected choice, shows the next pending entry, or
 * opens the payment form once nothing is left. depth counts open screens so the commission and
 * limit text appears only on the first one.
 */
package app.bank;

import app.faq.Action;
import app.faq.CommandListener;
import app.faq.Display;
import app.faq.FormBase;
import app.faq.Widget;
import app.faq.Label;
import app.faq.PaymentForm;
import app.payment.Commands;
import app.payment.PaymentItem;
import app.payment.model.Amount;

import app.util.XmlUtil;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class PaymentScreen implements CommandListener {
	private BankCatalog settings;
	private app.payment.PaymentItem account;
	private BankList model;
	/**
	 * Starts at -1 so the first showNode raises it to 0, which is the only depth that shows the
	 * commission text.
	 */
	private int depth = -1;
	/**
	 * Entries still to be shown, shared by showNode, addNodeItems and onCommand; the top of the
	 * stack is shown next.
	 */
	private final Stack pendingNodes = new Stack();

	public PaymentScreen() {
	}

	public final void start(app.payment.PaymentItem item) {
		this.account = item;
		this.settings = (BankCatalog) this.account.getProvider();
		this.settings.loadBanks();
		this.model = (BankList) this.account.getExtras();
		this.showNode(null);
	}

	private void showNode(BankEntry node) {
		boolean selected = false;
		++this.depth;
		Vector rootNodes;
		if (node == null) {
			rootNodes = this.model;
		} else {
			rootNodes = node.children();
		}

		// The queue is filled only for the root call. Walking from the last element down makes
		// element 0 end on top, so it is popped first.
		if (rootNodes != null && node == null) {
			for (int i = rootNodes.size() - 1; i >= 0; --i) {
				BankEntry child;
				int kind = (child = (BankEntry) rootNodes.elementAt(i)).kind;
				// Skips entries the catalog accepts, entries that have a parent, and entries
				// already queued, so a root entry is never pushed twice.
				if (!this.settings.accepts(child) && child.findParent() == null && !this.pendingNodes.contains(child)) {
					this.pendingNodes.push(child);
				}
			}
		}

		if (node == null) {
			// Requires at least one pending entry when called with null.
			node = (BankEntry) this.pendingNodes.pop();
		}

		// The id 310 marks these screens so onCommand can recognise them.
		Display display = new Display(310, this.settings.title);
		Widget selectedLabel = null;
		Vector children = node.children();
		int itemIndex = 0;
		// A kind-2 node with children gets a heading. A kind-0 node is never shown as a choice
		// list, and its own fields are added through the else branch instead.
		if (children != null && node.kind != 0) {
			if (node.kind == 2 && node.getLabel() != null && node.getLabel().length() > 0) {
				display.append(new Label(XmlUtil.unescape(node.getLabel())));
			}

			Label firstLabel = null;

			for (int childIndex = 0; childIndex < children.size(); ++childIndex) {
				BankEntry child;
				if ((child = (BankEntry) children.elementAt(childIndex)).kind == 1) {
					boolean isSelected = child.isDefaultSelected();
					Label choiceLabel;
					(choiceLabel = Label.createChoice(child.getLabel(), isSelected, 0)).node = child;
					choiceLabel.setListener(this);
					display.append(choiceLabel);
					++itemIndex;
					if (isSelected) {
						selectedLabel = choiceLabel;
					}

					// Only a choice at position 0 can become the fallback selection.
					if (childIndex == 0) {
						firstLabel = choiceLabel;
					}
				} else if (child.kind == 0) {
					this.addNodeItems(display, child);
				}
			}

			// If no child is marked default, the first choice is ticked so NEXT always has a
			// selected branch.
			if (selectedLabel == null && firstLabel != null) {
				selectedLabel = firstLabel;
				firstLabel.setSelected(true);
			}
		} else if (node.kind != 2) {
			this.addNodeItems(display, node);
		}

		BankEntry payCommandNode = selectedLabel == null ? null : (BankEntry) selectedLabel.node;
		// Slot 0 is the shown node, which BACK re-queues. Slot 1 is the chosen branch, which NEXT
		// follows and which a choice change overwrites.
		display.nodes = new BankEntry[] { node, payCommandNode };
		Label payLabel = Label.createButton(Commands.NEXT);
		display.append(payLabel);
		if (this.account.kind == 1) {
			selected = display.selectItem(payLabel);
		}

		// With exactly one choice there is nothing to pick, so focus goes straight to the NEXT
		// button.
		if (!selected && itemIndex == 1) {
			display.selectItem(payLabel);
		}

		if (this.depth == 0) {
			String limitText = "% от суммы платежа";
			Amount limitAmount = this.settings.getDefaultRate().getMin();
			if (limitAmount != null) {
				limitText = limitText + ", но не менее " + this.settings.getDefaultRate().getMin().toString();
			}

			display.append(Label.createText("Комиссия Сампл Кредит (ЗАО): " + this.settings.getDefaultRate().getPercent() + limitText));
			limitAmount = this.settings.getDefaultRate().getMaxWithCommission();
			if (limitAmount != null) {
				display.append(
						Label.createText("Максимальная сумма одного платежа с учетом комиссии: " + this.settings.getDefaultRate().getMaxWithCommission().toString()));
			}

			display.append(Label.createText(
					"Суточный лимит на номер карты, счета или договора: " + this.settings.headerCode + " руб."));
			// A bankCount of -1 hides the crediting-time line, 0 shows an immediate term, and e.g.
			// 3 shows "3 дн.".
			if (this.settings.bankCount != -1) {
				display.append(Label.createText("Срок зачисления платежа: " + (this.settings.bankCount == 0 ? "моментально" : this.settings.bankCount + " дн.")));
			}

			display.append(Label.createText(
					"Возможно погашать кредиты только в рублях и пополнять только рублевые кошельки"));
		}

		display.displayable.setListener(this);
		display.displayable.addCommand(Commands.NEXT);
		display.displayable.addCommand(Action.BACK);
		Display.show(display);
	}

	// Adds input fields for this node and for the following plain input nodes waiting on the stack
	private void addNodeItems(Display display, BankEntry node) {
		do {
			display.append(new Label(XmlUtil.unescape(node.getLabel())));
			PaymentForm field;
			// A field with this date pattern gets a form created by createTodayForm instead of a
			// generic pattern form.
			if (node.pattern.equals("\\d{2}.\\d{2}.\\d{4}")) {
				field = PaymentForm.createTodayForm();
			} else {
				field = new PaymentForm(node.pattern, node.maxLength);
			}

			// Reusing the stored value keeps earlier input when a screen is rebuilt after going
			// back.
			String value = node.value;
			field.setText(value);
			field.node = node;
			display.append(field);
			// If the stack runs out, the method returns without pushing anything back.
			if (this.pendingNodes.empty()) {
				return;
			}

			node = (BankEntry) this.pendingNodes.pop();
		} while (!node.hasChildren() && node.kind == 0);

		// The popped entry that stopped the loop is returned to the stack. Example: with leaf
		// input A on top and choice B under it, A gets fields and B waits for a later screen.
		this.pendingNodes.push(node);
	}

	public final void onCommand(Widget source, short eventType) {
		// Type 3 is handled as a command; type 1 is handled as a choice-label change.
		if (eventType == 3) {
			Command cmd;
			if ((cmd = source.getCommand()) == Action.BACK) {
				--this.depth;
				Display display;
				// Only screens built by showNode carry a nodes array, so other screens skip the
				// re-queue.
				if ((display = Display.current()).id == 310) {
					BankEntry parentNode = ((BankEntry[]) display.nodes)[0];
					// Puts a root entry back so that moving forward again shows it once more.
					if (parentNode.findParent() == null && !this.pendingNodes.contains(parentNode)) {
						this.pendingNodes.push(parentNode);
					}
				}

				Display.back();
			} else {
				Display display;
				switch ((display = source.getDisplay()).id) {
				case 310:
					if (source instanceof Action && cmd == Commands.NEXT) {
						Vector items;
						int count = (items = display.items).size();

						// Every field's value is saved into its node before navigating.
						for (int i = 0; i < count; ++i) {
							Object item;
							if ((item = items.elementAt(i)) instanceof PaymentForm) {
								FormBase field;
								((BankEntry) (field = (PaymentForm) item).node).value = field.getValue();
							}
						}

						BankEntry nextNode;
						// The selected branch is entered only when it has children of its own.
						if ((nextNode = ((BankEntry[]) display.nodes)[1]) != null && nextNode.hasChildren()) {
							this.showNode(nextNode);
						} else {
							if (this.pendingNodes.isEmpty()) {
								app.payment.PaymentForm.showPaymentForm(this.account);
								return;
							}

							this.showNode((BankEntry) this.pendingNodes.pop());
						}
					}
				}
			}
		} else {
			// Makes the tapped choice the node's default and records it as the branch NEXT will
			// follow. Any exception here is ignored.
			if (eventType == 1) {
				Label label = (Label) source;

				try {
					((BankEntry) label.node).selectDefault();
					((BankEntry[]) label.getDisplay().nodes)[1] = (BankEntry) label.node;
				} catch (Exception ignored) {
				}
			}

		}
	}
}
