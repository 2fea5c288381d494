package app.rates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.payment.Outcome;
import app.payment.model.Amount;
import app.payment.ServerFixture;

public class CrossRatesTest {
    private ServerFixture server;

    @Before
    public void start() throws Exception {
        server = new ServerFixture();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void requestSendsItsFilterAndParsesTheRates() throws Exception {
        server.reply = "<response><result-code>0</result-code><rates>"
                + "<rate from=\"643\" to=\"840\" rate=\"0.0125\" rate_qvc=\"0.012\"/></rates></response>";
        Outcome outcome = new Outcome();
        CrossRates.getInstance().request(outcome);
        assertEquals("success", outcome.await());
        String sent = (String) server.requests.elementAt(0);
        assertTrue(sent, sent.indexOf("<request-type>get-cross-rates</request-type>") != -1);
        assertTrue(sent, sent.indexOf("<filter>BYR,UAH,USD,EUR,KZT,TJS</filter>") != -1);
        assertEquals("Информация о курсе валюты успешно получена", outcome.message);
        assertEquals(0.0125, CrossRates.getRate(643, 840), 1e-9);
        assertEquals(0.012, CrossRates.getRateWithMode(643, 840, true), 1e-9);
        assertEquals(0.0, CrossRates.getRate(840, 643), 1e-9);
    }

    @Test
    public void amountConvertsAtTheStoredRate() {
        CrossRates.getInstance().put(new CurrencyPair(643, 840), new Rate(0.0125, 0.012));
        Amount dollars = new Amount(10000, 643).toCurrency(840);
        assertEquals(125, dollars.value);
        assertEquals("1.25 USD", dollars.toString());
        assertEquals(0, new Amount(10000, 643).toCurrency(978).value);
    }

    @Test
    public void nonZeroResultCodeIsAServerError() throws Exception {
        server.reply = "<response><result-code>300</result-code></response>";
        Outcome outcome = new Outcome();
        CrossRates.getInstance().request(outcome);
        assertEquals("error", outcome.await());
        assertEquals(300, outcome.status);
    }

    @Test
    public void noServerIsAFailure() throws Exception {
        server.stop();
        Outcome outcome = new Outcome();
        CrossRates.getInstance().request(outcome);
        assertEquals("failure", outcome.await());
    }
}
