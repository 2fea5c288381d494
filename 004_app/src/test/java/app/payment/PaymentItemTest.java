package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import org.junit.Test;

import app.io.ForwardingOutputStream;
import app.payment.model.Amount;
import app.util.XmlReader;
import e.checkxml.CheckPaymentProvider;

public class PaymentItemTest {
    @Test
    public void favouriteIsWrittenAndReadBack() throws Exception {
        PaymentItem item = new PaymentItem(null);
        item.id = 7;
        item.favoriteName = "Мой телефон";
        item.setProviderId(2);
        item.amount = new Amount(15050, 643);
        item.extraValues = new Hashtable();
        item.extraValues.put("account", "9031234567");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        item.write(new DataOutputStream(bytes));

        PaymentItem back = new PaymentItem(null);
        back.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(7, back.id);
        assertEquals("Мой телефон", back.favoriteName);
        assertEquals(15050, back.amount.value);
        assertEquals(643, back.amount.currency);
        assertNull(back.comment);
        assertEquals("9031234567", back.getAccount());
    }

    @Test
    public void checkAnswerEndingInTheRemitteeNameIsReadToItsEndTag() throws Exception {
        XmlReader x = new XmlReader(new ByteArrayInputStream(("<response><check><payment result-code=\"0\"><info>"
                + "<extra name=\"rem_name\">Иванов И.</extra></info></payment></check></response>").getBytes("UTF-8")));
        x.next();
        x.next();
        new CheckPaymentProvider().parseXml(x);
        assertEquals("check", x.getName());
        assertEquals(3, x.getEventType());
    }

    @Test
    public void forwardingStreamHandsTheBytesToTheStreamItWraps() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ForwardingOutputStream(bytes).write("9031234567".getBytes());
        assertEquals("9031234567", bytes.toString());
    }
}
