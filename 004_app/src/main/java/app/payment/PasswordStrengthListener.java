/*
 * Updates a strength meter while the watched text field changes. On command 0 from that field it
 * scores the text and shows the score on the progress bar. It labels the password weak below 70
 * and strong otherwise.
 */
package app.payment;

import app.faq.CommandListener;
import app.faq.FormBase;
import app.faq.ProgressBar;
import app.faq.Label;
import app.faq.Widget;
import app.util.XmlUtil;

final class PasswordStrengthListener implements CommandListener {
    private final ProgressBar form;
    private final Label label;
    private final FormBase source;

    PasswordStrengthListener(FormBase formValue, ProgressBar sourceForm, Label label) {
        source = formValue;
        form = sourceForm;
        this.label = label;
    }

    public void onCommand(Widget sender, short cmd) {
        if ((sender == source) && (cmd == 0)) {
            int rate;
            String hint;
            rate = XmlUtil.rate(source.getText());
            // A zero score falls back to the text length. For example, a 12-character text rated 0
            // shows 12 and is still labelled weak.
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
