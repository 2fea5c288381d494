/*
 * Keeps cross-currency rates in one shared Hashtable keyed by CurrencyPair, and also acts as the
 * request that fetches them. appendXml asks for the fixed list of currency codes. parseXml
 * rebuilds the shared table from "rate" elements. getRateWithMode then answers lookups from that
 * table.
 */
package app.rates;

import app.payment.Cancelable;
import app.payment.RequestBuilder;
import app.payment.ResponseListener;

import app.util.XmlReader;

import java.util.Hashtable;

public final class CrossRates extends Hashtable implements Cancelable {
	private static CrossRates instance;
	private String[] currencyCodes;

	static {
		instance = new CrossRates();
	}

	public CrossRates() {
		this.currencyCodes = (new String[] { "BYR", "UAH", "USD", "EUR", "KZT", "TJS" });
	}

	public static CrossRates getInstance() {
		if (instance == null) {
			instance = new CrossRates();
		}

		return instance;
	}

	public final boolean isCacheable() {
		return true;
	}

	public final void request(ResponseListener listener) {
		(new RequestBuilder()).send(this, listener);
	}

	public final String getRequestName() {
		return "get-cross-rates";
	}

	public final void appendXml(StringBuffer query) {
		String filter = "";

		// Joins the codes with commas and no trailing separator, giving "BYR,UAH,USD,EUR,KZT,TJS".
		for (int i = 0; i < this.currencyCodes.length; ++i) {
			filter = filter + this.currencyCodes[i];
			if (i != this.currencyCodes.length - 1) {
				filter = filter + ",";
			}
		}

		query.append(RequestBuilder.element("filter", filter));
	}

	public final int getHttpMethod() {
		return 0;
	}

	public final String getFormat() {
		return "xml";
	}

	public final void parseXml(XmlReader parser) {
		// The shared instance is cleared rather than this object, so pairs missing from the new
		// reply are dropped.
		getInstance().clear();

		// Reads until event type 1. Each type-2 "rate" element stores both its plain rate and its
		// rate_qvc value.
		while (parser.getEventType() != 1) {
			if ("rate".equals(parser.getName()) && parser.getEventType() == 2) {
				getInstance().put(new CurrencyPair(Integer.parseInt(parser.getAttribute("from")),
						Integer.parseInt(parser.getAttribute("to"))),
						new Rate(Double.parseDouble(parser.getAttribute("rate")),
								Double.parseDouble(parser.getAttribute("rate_qvc"))));
			}

			parser.next();
		}

	}

	public static double getRate(int from, int to) {
		return getRateWithMode(from, to, false);
	}

	/**
	 * An id of 0 on either side, or an unknown pair, yields 0.0, and equal ids yield 1.0. Example:
	 * getRateWithMode(5, 5, true) returns 1.0 without a lookup.
	 */
	public static double getRateWithMode(int from, int to, boolean withCommission) {
		if (from != 0 && to != 0) {
			if (from == to) {
				return 1.0D;
			} else {
				CurrencyPair key = new CurrencyPair(from, to);
				Rate r;
				return (r = (Rate) getInstance().get(key)) != null
						? (withCommission ? r.getRateQvc() : r.getRate())
						: 0.0D;
			}
		} else {
			return 0.0D;
		}
	}

	public final int getResultType() {
		return 1;
	}

	public final String getMessage() {
		return "Информация о курсе валюты успешно получена";
	}
}
