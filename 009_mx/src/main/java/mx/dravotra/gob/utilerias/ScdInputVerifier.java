package mx.dravotra.gob.utilerias;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/** Lets focus leave a password field only while it holds at most 256 characters. */
public class ScdInputVerifier extends InputVerifier {

    @Override
    public boolean verify(JComponent input) {
        return !(input instanceof JTextComponent) || ((JTextComponent) input).getDocument().getLength() <= 256;
    }
}
