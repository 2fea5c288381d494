package mx.gob.dravotra.sgi.SgiCripto;

/**
 * Error of the SgiCripto classes. The code tells callers what failed: 1 file not found, 2 read
 * error, 150 wrong private-key password, 100 unreadable certificate, 101 unreadable key, 102
 * missing extension, 103 signing failed.
 */
public class SgiCriptoException extends Exception {

    public static final int CONTRASENIA_INCORRECTA = 150;
    private final int error;

    public SgiCriptoException(String mensaje, int error) {
        super(mensaje);
        this.error = error;
    }

    public int getError() {
        return error;
    }
}
