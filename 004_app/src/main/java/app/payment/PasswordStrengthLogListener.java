/*
 * Scores the watched field's text on command 0 and prints the raw score to standard output. It
 * then sets the progress bar and labels the password weak below 70, strong otherwise.
 */
package app.payment;

import app.faq.CommandListener;
import app.faq.FormBase;
import app.faq.ProgressBar;
import app.faq.Label;
import app.faq.Widget;
import app.util.XmlUtil;

final class PasswordStrengthLogListener implements CommandListener {
    private final ProgressBar form;
    private final Label label;
    private final FormBase source;

    PasswordStrengthLogListener(FormBase formValue, ProgressBar sourceForm, Label label) {
        source = formValue;
        form = sourceForm;
        this.label = label;
    }

    public void onCommand(Widget sender, short cmd) {
        if ((sender == source) && (cmd == 0)) {
            int rate;
            String hint;
            rate = XmlUtil.rate(source.getText());
            // Printed before the length fallback, so a rate of 0 is logged as 0 even when the bar
            // then shows the text length.
            System.out.println(new StringBuffer().append("rate: ").append(rate).toString());
            if (rate == 0) {
                rate = source.getText().length();
            }
            form.setValue(rate);
            if (rate < 70) {
                hint = "ненадежный";
            } else {
                hint = "надежный";
            }
            label.setText(new StringBuffer().append("Сложность пароля - ").append(hint).toString());
        }
    }
}
