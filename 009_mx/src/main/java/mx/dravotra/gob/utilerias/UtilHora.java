package mx.dravotra.gob.utilerias;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Date and time stamps for file and folder names. */
public class UtilHora {

    private static final String[] FORMATOS = {"yyyyMMdd", "HHmmss", "yyyyMMddHHmmss"};

    /**
     * @param modo 0 date, 1 time, 2 date and time
     */
    public static String getFechaHora(int modo, Date fecha) {
        return new SimpleDateFormat(FORMATOS[modo]).format(fecha);
    }
}
