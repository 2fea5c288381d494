package mx.dravotra.gob.utilerias;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import mx.dravotra.gob.SolcediV2;

/**
 * Format checks of the taxpayer's data (RFC, CURP, e-mail, the date inside RFC and CURP), password
 * strength, and file and path helpers.
 */
public class Validacion {

    private static final String RFC = "[A-Z\u00d1&]{3,4}[0-9]{6}[A-Z0-9]{3}";
    private static final String CURP = "[A-Z]{4}[0-9]{6}[HM][A-Z]{5}[A-Z0-9][0-9]";
    private static final String CORREO = "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}";

    public static boolean rfc(String rfc) {
        return rfc != null && rfc.matches(RFC);
    }

    public static boolean curp(String curp) {
        return curp != null && curp.matches(CURP);
    }

    public static boolean correo(String correo) {
        return correo != null && correo.matches(CORREO);
    }

    /**
     * Checks that the yyMMdd date held by an RFC ("rfc", "rfcRL") or a CURP ("curp") is a real
     * calendar date. A null value is read from SolcediV2.contribuyente.
     */
    public static boolean fecha(String tipo, String valor) {
        int inicio;
        if ("curp".equals(tipo)) {
            if (valor == null) {
                valor = SolcediV2.contribuyente.getCurp();
            }
            inicio = 4;
        } else {
            if (valor == null) {
                valor = "rfcRL".equals(tipo) ? SolcediV2.contribuyente.getRFCRL() : SolcediV2.contribuyente.getRFC();
            }
            inicio = valor == null ? 0 : valor.length() - 9;
        }
        if (valor == null || inicio < 0 || valor.length() < inicio + 6) {
            return false;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyMMdd");
        f.setLenient(false);
        try {
            f.parse(valor.substring(inicio, inicio + 6));
            return true;
        } catch (ParseException ex) {
            return false;
        }
    }

    /**
     * Password strength from 0 to 100: 5 points a character up to 10 characters, and 13 for each
     * kind used (lower case, upper case, digits, other).
     */
    public static int strength(String password) {
        if (password == null || password.isEmpty()) {
            return 0;
        }
        int fuerza = Math.min(password.length(), 10) * 5;
        String[] clases = {".*[a-z].*", ".*[A-Z].*", ".*[0-9].*", ".*[^a-zA-Z0-9].*"};
        for (String c : clases) {
            if (password.matches(c)) {
                fuerza += 13;
            }
        }
        return Math.min(fuerza, 100);
    }

    /** True for an existing file whose name ends with the extension, in any case. */
    public static boolean acceptFile(File f, String extension) {
        return f != null && f.isFile() && f.getName().toLowerCase().endsWith(extension.toLowerCase());
    }

    /** Drops the characters that paths do not allow: / \ * : " < > | ? $ */
    public static String reemplazaCharsPath(String nombre) {
        return nombre.replaceAll("[/\\\\*:\"<>|?$]", "");
    }
}
