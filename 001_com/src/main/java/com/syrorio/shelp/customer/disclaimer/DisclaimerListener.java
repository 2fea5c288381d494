package com.syrorio.shelp.customer.disclaimer;

/**
 * Told whether the customer agreed to the disclaimer shown before a support session.
 */
public interface DisclaimerListener {

    public void disclaimerAccepted();

    public void disclaimerRejected();
}
