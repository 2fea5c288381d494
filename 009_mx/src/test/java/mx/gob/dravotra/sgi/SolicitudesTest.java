package mx.gob.dravotra.sgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import mx.dravotra.gob.SolcediV2;
import mx.dravotra.gob.Sucursal;
import mx.dravotra.gob.listeners.CSDListener;
import mx.dravotra.gob.utilerias.DatosCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException;
import mx.gob.dravotra.sgi.SgiCripto.SgiLlavePrivada;

import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Test;

public class SolicitudesTest {

    /** A branch's seal request (CRequerimientoSello) over a new key, for the holder and branch given. */
    private static byte[] sealRequest(String nombre, String sucursal) throws Exception {
        CGeneracionLlave l = new CGeneracionLlave();
        l.generaLlave(new byte[1024]);
        CDatosContrib d = new CDatosContrib();
        d.setRfc(Fiel.RFC);
        d.setCurp(Fiel.CURP);
        d.setNombre(nombre);
        d.setUnidadOrganizacional(sucursal);
        d.setPassRev(Fiel.RFC);
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        new CRequerimientoSello().generaRequerimiento(l, d, r);
        return r.toByteArray();
    }

    private static PKCS10CertificationRequest csr(byte[] der) throws Exception {
        PKCS10CertificationRequest req = new PKCS10CertificationRequest(der);
        assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(req.getSubjectPublicKeyInfo())));
        return req;
    }

    @Test
    public void fielRequestAndKeyReadBackWithThePassword() throws Exception {
        Fiel f = Fiel.vigente();
        CDatosContrib d = new CDatosContrib();
        d.setRfc(Fiel.RFC);
        d.setCurp(Fiel.CURP);
        d.setCorreo("ana@example.com");
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        new CRequerimientoFIEL().generaRequerimiento(f.llave, d, req);

        PKCS10CertificationRequest r = csr(req.toByteArray());
        assertEquals(Fiel.RFC, r.getSubject().getRDNs(BCStyle.UNIQUE_IDENTIFIER)[0].getFirst().getValue().toString());
        assertEquals(Fiel.CURP, r.getSubject().getRDNs(BCStyle.SERIALNUMBER)[0].getFirst().getValue().toString());
        // The .key is standard PKCS#8: Bouncy Castle opens it, and so does the program's reader.
        new PKCS8EncryptedPrivateKeyInfo(f.key).decryptPrivateKeyInfo(
                new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC").build(Fiel.PASS.toCharArray()));
        SgiLlavePrivada k = new SgiLlavePrivada();
        k.inicia(new ByteArrayInputStream(f.key), Fiel.PASS.getBytes());
        SgiCertificado c = new SgiCertificado();
        c.inicia(1, new ByteArrayInputStream(f.cer));
        assertTrue(k.correspondenciaConCertificado(c));
        assertEquals(((RSAPublicKey) f.llave.getLlavePublica()).getModulus(),
                ((RSAPublicKey) new JcaPKCS10CertificationRequest(r).getPublicKey()).getModulus());
    }

    @Test
    public void csdPackageIsSignedWithTheFielAndHoldsEachBranchRequest() throws Exception {
        Fiel f = Fiel.vigente();
        HashMap<String, ByteArrayInputStream> reqs = new HashMap<String, ByteArrayInputStream>();
        for (String sucursal : new String[]{"Matriz", "Sucursal Sur"}) {
            reqs.put(sucursal + ".req", new ByteArrayInputStream(sealRequest("ANA GOMEZ MARTINEZ", sucursal)));
        }
        SgiCertificado c = new SgiCertificado();
        c.inicia(1, new ByteArrayInputStream(f.cer));
        SgiLlavePrivada k = new SgiLlavePrivada();
        k.inicia(new ByteArrayInputStream(f.key), Fiel.PASS.getBytes());
        ByteArrayOutputStream sdg = new ByteArrayOutputStream();
        new CSolicitudSellos().genera(c, k, reqs, sdg);

        CMSSignedData cms = new CMSSignedData(sdg.toByteArray());
        SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder firmante = (X509CertificateHolder) cms.getCertificates().getMatches(si.getSID()).iterator().next();
        assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(firmante)));
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream((byte[]) cms.getSignedContent().getContent()));
        int n = 0;
        for (ZipEntry e; (e = zip.getNextEntry()) != null; n++) {
            String ou = csr(zip.readAllBytes()).getSubject().getRDNs(BCStyle.OU)[0].getFirst().getValue().toString();
            assertEquals(e.getName(), ou + ".req");
        }
        assertEquals(2, n);
    }

    @Test
    public void wrongPasswordAndForeignKeyAreRefused() throws Exception {
        Fiel f = Fiel.vigente();
        try {
            new SgiLlavePrivada().inicia(new ByteArrayInputStream(f.key), "otra".getBytes());
            fail();
        } catch (SgiCriptoException ex) {
            assertEquals(150, ex.getError());
        }
        Fiel otro = Fiel.vigente();
        SgiLlavePrivada ajena = new SgiLlavePrivada();
        ajena.inicia(new ByteArrayInputStream(otro.key), Fiel.PASS.getBytes());
        SgiCertificado c = new SgiCertificado();
        c.inicia(1, new ByteArrayInputStream(f.cer));
        assertFalse(ajena.correspondenciaConCertificado(c));
        try {
            new CRenovacion().genera(c, ajena, new ByteArrayInputStream(new byte[]{1}), new ByteArrayOutputStream());
            fail();
        } catch (SgiCriptoException ex) {
            assertEquals(103, ex.getError());
        }
    }

    @Test
    public void certificateFieldsAndTypeAsTheWizardReadsThem() throws Exception {
        DatosCertificado d = new DatosCertificado(Fiel.vigente().cer);
        assertEquals("FIEL", d.tipoDeCertificado());
        assertEquals(Fiel.RFC, d.getRfcTitular());
        assertEquals(Fiel.CURP, d.getCurp());
        assertEquals("ANA GOMEZ MARTINEZ", d.getNombreTitular());
        assertEquals(1, d.getUso());
    }

    @Test(timeout = 60000)
    public void csdWizardSignsWithABase64Certificate() throws Exception {
        // The certificate step accepts a Base64 .cer, so the package must be signed with it too.
        Fiel f = Fiel.vigente();
        Sucursal s = new Sucursal();
        s.nombre = "Matriz";
        s.dt = new Date();
        s.id = "Matriz.req";
        s.req = new byte[]{1};
        s.llave = new byte[]{2};
        File dir = Files.createTempDirectory("csd").toFile();
        s.pathElementos = dir.getPath();
        SolcediV2.rawCert = Base64.getEncoder().encode(f.cer);
        SolcediV2.rawKey = f.key.clone();
        SolcediV2.pass = Fiel.PASS;
        SolcediV2.contribuyente.setRFC(Fiel.RFC);
        SolcediV2.contribuyente.getSucursales().add(s);
        try {
            Method generaSdg = CSDListener.class.getDeclaredMethod("generaSdg", Date.class);
            generaSdg.setAccessible(true);
            assertTrue((Boolean) generaSdg.invoke(new CSDListener(), new Date()));
        } finally {
            SolcediV2.contribuyente.getSucursales().clear();
            SolcediV2.rawCert = null;
        }
        File[] sdg = dir.listFiles((x, n) -> n.endsWith(".sdg"));
        assertEquals(1, sdg.length);
        CMSSignedData cms = new CMSSignedData(Files.readAllBytes(sdg[0].toPath()));
        SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder firmante = (X509CertificateHolder) cms.getCertificates().getMatches(si.getSID()).iterator().next();
        assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(firmante)));
    }

    @Test
    public void eachCertificateFileKeepsItsOwnData() throws Exception {
        File vigente = File.createTempFile("vigente", ".cer"), vencido = File.createTempFile("vencido", ".cer");
        try {
            Files.write(vigente.toPath(), Fiel.vigente().cer);
            Files.write(vencido.toPath(), new Fiel(System.currentTimeMillis() - 400 * 86400000L, System.currentTimeMillis() - 86400000L).cer);
            DatosCertificado primero = new DatosCertificado(vigente.getPath());
            String fin = primero.getVigenciaFinal();
            DatosCertificado segundo = new DatosCertificado(vencido.getPath());
            assertFalse(fin.equals(segundo.getVigenciaFinal()));
            assertEquals(fin, primero.getVigenciaFinal());
        } finally {
            vigente.delete();
            vencido.delete();
        }
    }

    @Test
    public void sealRequestKeepsTheAccentedHolderName() throws Exception {
        assertEquals("ANA G\u00d3MEZ MART\u00cdNEZ", csr(sealRequest("ANA G\u00d3MEZ MART\u00cdNEZ", "Matriz")).getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue().toString());
    }

    /** The dialog needs a display, so this runs in a JVM of its own under Debian's xvfb-run. */
    @Test(timeout = 60000)
    public void randomNumbersOfTheDialogItsConstructorShowed() throws Exception {
        Process p = new ProcessBuilder("xvfb-run", "-a", System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), NumAleatorio.class.getName()).inheritIO().start();
        assertEquals(0, p.waitFor(50, TimeUnit.SECONDS) ? p.exitValue() : -1);
    }

    public static class NumAleatorio {
        public static void main(String[] args) {
            int r = 1;
            try {
                r = new CNumAleatorio(16, 100, 300).getNumeros().length == 16 ? 0 : 2;
            } finally {
                System.exit(r);
            }
        }
    }
}
