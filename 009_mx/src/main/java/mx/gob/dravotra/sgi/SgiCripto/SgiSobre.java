package mx.gob.dravotra.sgi.SgiCripto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * A signed envelope: CMS SignedData over the data, one signature per signer, with the signers'
 * and recipients' certificates in the certificate set.
 */
public class SgiSobre {

    /** tipo: the data travel inside the envelope. */
    public static final int CONTENIDO_INCLUIDO = 1;
    /** algoritmo: RSA signature over SHA-256. */
    public static final int SHA256_RSA = 19;

    /**
     * @param tipo CONTENIDO_INCLUIDO, or 0 for a detached signature
     * @param algoritmo SHA256_RSA, the one algorithm supported
     */
    public void genera(SgiCertificado[] firmantes, SgiLlavePrivada[] llaves, InputStream datos, int tipo,
            OutputStream sobre, int algoritmo, SgiCertificado[] destinatarios) throws SgiCriptoException {
        if (algoritmo != SHA256_RSA) {
            throw new SgiCriptoException("Algoritmo no soportado: " + algoritmo, 103);
        }
        if (firmantes == null || llaves == null || firmantes.length != llaves.length || firmantes.length == 0) {
            throw new SgiCriptoException("Se requiere una llave por firmante", 103);
        }
        try {
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            List<java.security.cert.X509Certificate> certs = new ArrayList<java.security.cert.X509Certificate>();
            for (int i = 0; i < firmantes.length; i++) {
                if (!firmantes[i].correspondeciaConLlavePrivada(llaves[i])) {
                    throw new SgiCriptoException("La llave privada no corresponde al certificado", 103);
                }
                gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(llaves[i].getLlave()), firmantes[i].getX509()));
                certs.add(firmantes[i].getX509());
            }
            if (destinatarios != null) {
                for (SgiCertificado d : destinatarios) {
                    if (!certs.contains(d.getX509())) {
                        certs.add(d.getX509());
                    }
                }
            }
            gen.addCertificates(new JcaCertStore(certs));
            CMSSignedData firmado = gen.generate(new CMSProcessableByteArray(datos.readAllBytes()), tipo == CONTENIDO_INCLUIDO);
            sobre.write(firmado.getEncoded());
        } catch (SgiCriptoException ex) {
            throw ex;
        } catch (IOException ex) {
            throw new SgiCriptoException(ex.getMessage(), 2);
        } catch (CertificateEncodingException ex) {
            throw new SgiCriptoException(ex.getMessage(), 100);
        } catch (Exception ex) {
            throw new SgiCriptoException("Error al firmar: " + ex.getMessage(), 103);
        }
    }
}
