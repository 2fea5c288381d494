package mx.dravotra.gob.utilerias;

import java.io.File;
import java.util.Date;

/**
 * Names and folder of the files a renewal writes: the new private key, the renewal request and
 * the hints, all stamped with the RFC and the time nombres() was called.
 */
public class GuardaArchivos {

    private String sRuta;
    private String sLlave;
    private String sRenova;
    private String sPistas;

    public void setsRuta(String sRuta) {
        this.sRuta = sRuta;
    }

    public String getsRuta() {
        return sRuta;
    }

    public void nombres(String rfc) {
        Date ahora = new Date();
        String sello = rfc + "_" + UtilHora.getFechaHora(0, ahora) + "_" + UtilHora.getFechaHora(1, ahora);
        sLlave = "Claveprivada_FIEL_" + sello + ".key";
        sRenova = "Renovacion_FIEL_" + sello + ".ren";
        sPistas = "Pistas_FIEL_" + sello + ".txt";
    }

    /** Makes the folder when missing; true when it exists afterwards. */
    public boolean creaDirectorio() {
        File dir = new File(sRuta);
        return dir.isDirectory() || dir.mkdirs();
    }

    public String getsDirCompleto() {
        return sRuta + File.separator;
    }

    public String getsLlave() {
        return sLlave;
    }

    public String getsRenova() {
        return sRenova;
    }

    public String getsPistas() {
        return sPistas;
    }
}
