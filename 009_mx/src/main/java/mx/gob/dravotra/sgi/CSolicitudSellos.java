/*
 * Packs several certification requests into one in-memory ZIP archive, then signs that archive as
 * an envelope through the inherited genera. Each map key becomes an entry name and each
 * InputStream value becomes that entry's content. The whole archive is built before signing
 * starts, so it must fit in memory; an empty map still yields a signed, empty archive.
 */
package mx.gob.dravotra.sgi;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mx.gob.dravotra.sgi.SgiCripto.SgiCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException;
import mx.gob.dravotra.sgi.SgiCripto.SgiLlavePrivada;

public class CSolicitudSellos extends CEnsobretado {

    /**
     * Map keys must be Strings and values InputStreams, or the casts throw ClassCastException;
     * entries follow the key set's iteration order, and each stream is read to its end but not
     * closed.
     */
    private void armaZipRequerimientosSellos(HashMap requerimientos,
            ByteArrayOutputStream zipResp) {
        try {
            ByteArrayOutputStream baos = null;
            ZipOutputStream zip =
                    new ZipOutputStream(
                    new BufferedOutputStream(zipResp));

            Object get = null;
            InputStream req = null;
            int tam = 0;
            byte[] elREQ = null;
            Set reqs = requerimientos.keySet();
            Object[] reqsA = reqs.toArray();
            for (int i = 0; i < requerimientos.size(); i++) {
                get = requerimientos.get(reqsA[i]);
                req = (InputStream) get;
                elREQ = new byte[4096];
                baos = new ByteArrayOutputStream();
                // Copies the stream in 4096-byte chunks until read returns -1, so each entry can
                // be written in a single call.
                while ((tam = req.read(elREQ)) != -1) {
                    baos.write(elREQ, 0, tam);
                }
                zip.putNextEntry(new ZipEntry((String)reqsA[i]));
                zip.write(baos.toByteArray());
                baos.close();
            }
            // Closing writes the ZIP central directory and flushes the buffer into zipResp;
            // without it the bytes would not form a complete archive.
            zip.close();
        } catch (IOException ex) {
            Logger.getLogger(CSolicitudSellos.class.getName()).
                    log(Level.SEVERE, null, ex);
            // An I/O failure is logged and then rethrown unchecked, since this method declares no
            // checked exceptions.
            throw new IllegalStateException(ex);
        }
    }

    public void genera(SgiCertificado certificado, SgiLlavePrivada llavePrivada,
            HashMap requerimientos, OutputStream sellos)
            throws SgiCriptoException {

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        armaZipRequerimientosSellos(requerimientos, zip);
        ByteArrayInputStream zipInSellos = new ByteArrayInputStream(zip.toByteArray());

        // Passes the archive bytes as the data stream to the four-argument genera of CEnsobretado.
        genera(certificado, llavePrivada, zipInSellos, sellos);
    }
}
