package mx.gob.dravotra.sgi;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test data: a taxpayer's key made by the program and a FIEL certificate for it. */
public class Fiel {

    public static final String RFC = "GOMA800101AB1", CURP = "GOMA800101HDFRRN09", PASS = "Clave2026Fiel";
    public final CGeneracionLlave llave = new CGeneracionLlave();
    public final byte[] key;
    public final byte[] cer;

    public Fiel(long desde, long hasta) throws Exception {
        llave.generaLlave(new byte[1024]);
        ByteArrayOutputStream k = new ByteArrayOutputStream();
        new CLlavePrivada(CLlavePrivada.TDES).genLlavePrivada(llave, PASS, k);
        key = k.toByteArray();
        X500NameBuilder n = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.UNIQUE_IDENTIFIER, RFC)
                .addRDN(BCStyle.SERIALNUMBER, CURP).addRDN(BCStyle.CN, "ANA GOMEZ MARTINEZ").addRDN(BCStyle.EmailAddress, "ana@example.com");
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(n.build(), BigInteger.valueOf(12345),
                new Date(desde), new Date(hasta), n.build(), llave.getLlavePublica());
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation
                | KeyUsage.dataEncipherment | KeyUsage.keyAgreement));
        b.addExtension(new ASN1ObjectIdentifier("2.16.840.1.113730.1.1"), false, new DERBitString(new byte[]{(byte) 0xA0}, 5));
        cer = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(llave.getLlavePrivada())).getEncoded();
    }

    public static Fiel vigente() throws Exception {
        return new Fiel(System.currentTimeMillis() - 86400000L, System.currentTimeMillis() + 365 * 86400000L);
    }
}
