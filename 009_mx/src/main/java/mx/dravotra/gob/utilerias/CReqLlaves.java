/*
 * Writes a generated private key and a renewal payload, both held in memory, to files under the
 * directory given by the GuardaArchivos parent. It can also write a hints file built from the
 * shared Contribuyente.contraseniaPistas. Callers fill the byte streams through the setters and
 * then call guardaLlavereq, which returns a boolean and shows its own dialog on failure.
 */
package mx.dravotra.gob.utilerias;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JOptionPane;

import mx.dravotra.gob.Contribuyente;
import mx.dravotra.gob.SolcediV2;

public class CReqLlaves extends GuardaArchivos{

    private ByteArrayOutputStream llavPriv = null;
    private ByteArrayOutputStream requerimiento = null;
    private ByteArrayOutputStream ren = null;
    private String pista1 = null;
    private String pista2 = null;

    /**
     * Both setLlavPriv and setRen must be called before this runs. The key file is written before
     * the renewal file, and when creaDirectorio returns false nothing is written and the same
     * error dialog is shown.
     */
    public boolean guardaLlavereq() {
        FileOutputStream gllavePrivada = null;
        FileOutputStream glRenovacion = null;
        FileOutputStream gPistas = null;
        if ( creaDirectorio() ) {
            try {
                gllavePrivada = new FileOutputStream(super.getsDirCompleto() + super.getsLlave());
                glRenovacion = new FileOutputStream(super.getsDirCompleto() + super.getsRenova());
                gllavePrivada.write(llavPriv.toByteArray());
                glRenovacion.write(ren.toByteArray());
                gllavePrivada.close();
                glRenovacion.close();
                // The hints file is written only when a first hint is set, and that line is always
                // followed by the platform line separator. The second hint is appended only when
                // it is non-null and non-empty.
                if (Contribuyente.contraseniaPistas.getPista1() != null){
                    gPistas = new FileOutputStream(super.getsDirCompleto() + super.getsPistas());
                    pista1 = "Pista 1: " + Contribuyente.contraseniaPistas.getPista1();
                    gPistas.write(pista1.getBytes());
                    gPistas.write(System.getProperty("line.separator").getBytes());
                 
                    if (Contribuyente.contraseniaPistas.getPista2() != null && !Contribuyente.contraseniaPistas.getPista2().equals("")) {
                        pista2 = "Pista 2: " + Contribuyente.contraseniaPistas.getPista2();
                        gPistas.write(pista2.getBytes());
                    }
                    gPistas.close();
                }
                return true;
            } catch (IOException ex) {
                // Any failure to open or write ends here with a false result, and the finally
                // block still closes whichever streams were opened.
                JOptionPane.showMessageDialog( SolcediV2.contenido, SolcediV2.getInstance().getPropiedadesGeneral().getProperty("error_directorio") );
                return false;
            } finally {
                cierra(gllavePrivada);
                cierra(glRenovacion);
                cierra(gPistas);
            }
       }
       JOptionPane.showMessageDialog( SolcediV2.contenido, SolcediV2.getInstance().getPropiedadesGeneral().getProperty("error_directorio") );
       return false;
    }

    /**
     * Closes a stream quietly: null is skipped and a close failure is ignored. Closing again a
     * stream already closed in the try block has no effect.
     */
    private static void cierra(FileOutputStream f) {
        if (f != null) {
            try {
                f.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * @return the llavPriv
     */
    public ByteArrayOutputStream getLlavPriv() {
        return llavPriv;
    }

    /**
     * @param llavPriv the llavPriv to set
     */
    public void setLlavPriv(ByteArrayOutputStream llavPriv) {
        this.llavPriv = llavPriv;
    }

    /**
     * @return the requerimiento
     */
    public ByteArrayOutputStream getRequerimiento() {
        return requerimiento;
    }

    /**
     * @param requerimiento the requerimiento to set
     */
    public void setRequerimiento(ByteArrayOutputStream requerimiento) {
        this.requerimiento = requerimiento;
    }

    /**
     * @return the ren
     */
    public ByteArrayOutputStream getRen() {
        return ren;
    }

    /**
     * @param ren the ren to set
     */
    public void setRen(ByteArrayOutputStream ren) {
        this.ren = ren;
    }
}
