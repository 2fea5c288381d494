package mx.dravotra.gob.panelesRenovacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import mx.dravotra.gob.SolcediV2;
import mx.dravotra.gob.utilerias.CReqLlaves;
import mx.gob.dravotra.sgi.CDatosContrib;
import mx.gob.dravotra.sgi.CGeneracionLlave;
import mx.gob.dravotra.sgi.CLlavePrivada;
import mx.gob.dravotra.sgi.CRenovacion;
import mx.gob.dravotra.sgi.CRequerimientoFIEL;
import mx.gob.dravotra.sgi.Fiel;
import mx.gob.dravotra.sgi.SgiCripto.SgiCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiLlavePrivada;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import recepcion.RecepcionRenovacion;

public class RenovacionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The .ren the renewal saves, signed with the given FIEL, over a new key's request. */
    private String ren(Fiel fiel) throws Exception {
        CGeneracionLlave nueva = new CGeneracionLlave();
        nueva.generaLlave(new byte[1024]);
        CDatosContrib d = new CDatosContrib();
        d.setRfc(Fiel.RFC);
        d.setCurp(Fiel.CURP);
        d.setCorreo("ana@example.com");
        ByteArrayOutputStream req = new ByteArrayOutputStream(), llave = new ByteArrayOutputStream(), ren = new ByteArrayOutputStream();
        new CRequerimientoFIEL().generaRequerimiento(nueva, d, req);
        new CLlavePrivada(CLlavePrivada.TDES).genLlavePrivada(nueva, "Nueva2027Fiel", llave);
        SgiCertificado cert = new SgiCertificado();
        cert.inicia(1, new ByteArrayInputStream(fiel.cer));
        SgiLlavePrivada actual = new SgiLlavePrivada();
        actual.inicia(new ByteArrayInputStream(fiel.key), Fiel.PASS.getBytes());
        new CRenovacion().genera(cert, actual, new ByteArrayInputStream(req.toByteArray()), ren);

        CReqLlaves archivos = new CReqLlaves();
        archivos.setLlavPriv(llave);
        archivos.setRen(ren);
        archivos.setsRuta(tmp.getRoot().getPath());
        archivos.nombres(Fiel.RFC);
        assertTrue(archivos.guardaLlavereq());
        assertTrue(new File(archivos.getsDirCompleto() + archivos.getsLlave()).isFile());
        String ruta = archivos.getsDirCompleto() + archivos.getsRenova();
        CMSSignedData cms = new CMSSignedData(Files.readAllBytes(new File(ruta).toPath()));
        assertEquals(new PKCS10CertificationRequest(req.toByteArray()).getSubject(),
                new PKCS10CertificationRequest((byte[]) cms.getSignedContent().getContent()).getSubject());
        return ruta;
    }

    private PEnviarArchivo envia(String ruta) {
        PEnviarArchivo p = new PEnviarArchivo();
        p.setDatos(Fiel.RFC, "ANA GOMEZ MARTINEZ", ruta);
        p.lanzaFunciones();
        return p;
    }

    @Test
    public void renewalIsSavedSentAndAcknowledged() throws Exception {
        assertTrue(SolcediV2.getInstance().getPropiedadesGeneral().getProperty("url_renovacion").startsWith("http://127.0.0.1:18095/"));
        RecepcionRenovacion servicio = new RecepcionRenovacion(18095);
        servicio.start();
        try {
            PEnviarArchivo p = envia(ren(Fiel.vigente()));
            assertTrue(p.respuesta, p.aceptada);
            assertTrue(p.respuesta.contains("rfc=" + Fiel.RFC));

            long dia = 86400000L;
            p = envia(ren(new Fiel(System.currentTimeMillis() - 400 * dia, System.currentTimeMillis() - dia)));
            assertFalse(p.aceptada);
            assertTrue(p.respuesta.contains("vigente"));
        } finally {
            servicio.stop();
        }
        PEnviarArchivo sinServicio = envia(ren(Fiel.vigente()));
        assertFalse(sinServicio.aceptada);
    }
}
