package com.syrorio.shelp.customer.details;

import utils.swing.cui.types.ResultPair;

/**
 * Told the outcome of the customer details form: the filled-out fields with the queue password
 * (null when none was asked for), or a refusal.
 */
public interface DetailsListener {

    public void detailsAccepted(ResultPair[] results, String queuePassword);

    public void detailsRejected();
}
