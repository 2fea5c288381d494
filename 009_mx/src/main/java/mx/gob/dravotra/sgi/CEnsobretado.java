/*
 * Produces a signed envelope: genera wraps the single certificate and private key in one-element
 * arrays and hands them to SgiSobre with the content included and SHA256_RSA, reading datos and
 * writing to sobre.
 */
package mx.gob.dravotra.sgi;

import java.io.InputStream;
import java.io.OutputStream;

import mx.gob.dravotra.sgi.SgiCripto.SgiCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException;
import mx.gob.dravotra.sgi.SgiCripto.SgiLlavePrivada;
import mx.gob.dravotra.sgi.SgiCripto.SgiSobre;

public class CEnsobretado{

    public void genera(SgiCertificado certificado, SgiLlavePrivada llavePrivada, InputStream datos, OutputStream sobre) throws SgiCriptoException {

        SgiSobre sobreRen = new SgiSobre();
        SgiCertificado [] certFirmante={certificado};
        SgiLlavePrivada [] llavePrivadaFirmante={llavePrivada};

        sobreRen.genera(certFirmante, llavePrivadaFirmante, datos, SgiSobre.CONTENIDO_INCLUIDO, sobre,
        		SgiSobre.SHA256_RSA,certFirmante);
    }

}
