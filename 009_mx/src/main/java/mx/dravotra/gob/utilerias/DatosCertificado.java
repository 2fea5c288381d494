package mx.dravotra.gob.utilerias;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import mx.gob.dravotra.sgi.SgiCripto.SgiCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException;
import mx.gob.dravotra.sgi.SgiCripto.SgiLlavePrivada;

import org.bouncycastle.util.encoders.Base64;

public class DatosCertificado {
    private byte[] rawCert;
    /**
     * cert and iniciado are per instance; each instance keeps the certificate it started or was
     * given.
     */
    private SgiCertificado cert;
    private boolean iniciado = false;

    private String sCert = null;

    /**
     * Método para obtener un dato del certificado a partir de la etiqueta.
     * @param datoAbuscar la etiqueta que se buscará
     * @param titular si se buscará el dato dentro del titular o del emisor
     * @return el dato que se requiere
     */
    
    private String getDatoCertificado(boolean titular, String datoAbuscar) throws Exception {
        if(!datoAbuscar.contains("=")) return null;
        if(!iniciado){
            inicia();
        }

        String[] valores = cert.getTitular().split("\\,");
        String valorRetorno = "";

        for(int i=0;i < valores.length;i++){
            if(valores[i].contains(datoAbuscar)){
                valorRetorno = valores[i];
                break;
            }

        }

        valorRetorno = valorRetorno.substring(valorRetorno.lastIndexOf("=")).replace('=', ' ').replace(',', ' ').trim();

        return valorRetorno;
    }

    /**
     * Regresa el arreglo de bytes (formato DER) como un objeto java.security.cert.X509Certificate.
     * Es similar a getCert(), pero este acepta cualquier tipo de certificado (no únicamente
     * los de la FIEL mexicana).
     * @return un objeto del tipo X509Certificate o null si ocurre algún error
     */
    
    private X509Certificate getCertificate(){
        try{
            if(rawCert == null) inicia();
            if(rawCert[0] != 48 && rawCert[1] != -126){
                convertToDER();
            }

            // Any parsing or conversion failure returns null, and getVigenciaFinalAsDate passes
            // that null on.
            return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(rawCert));
        }catch(Exception ex){
            return null;
        }
    }

    /**
     *
     * @return una instancia de un SgiCertificado a partir de los bytes DER
     */
    public SgiCertificado getCert() {
        return cert;
    }

    /**
     * Define el certificado a un objeto SgiCertificado
     * @param cert el certificado a asignar
     */
    
    public void setCert(SgiCertificado cert) {
        this.cert = cert;
        iniciado = true;
    }

    /**
     * Inicia el objeto SgiCertificado. En caso de que el certificado de entrada
     * está en formato PEM, se convierte a DER antes de inciarlo.
     */
    
    private void inicia() throws SgiCriptoException {

        // A new SgiCertificado replaces the current one on every call, even when this instance was
        // already started.
        cert = new SgiCertificado();

        // With no bytes from the constructor, the certificate is read from the path in sCert. A
        // missing file becomes SgiCriptoException code 1, and any other read error becomes code 2.
        if(rawCert == null){
            FileInputStream fCert = null;
            try{
                fCert = new FileInputStream(sCert);
                rawCert = new byte[fCert.available()];
                fCert.read(rawCert);
                fCert.close();

                ByteArrayInputStream bis = new ByteArrayInputStream(rawCert);
                cert = new SgiCertificado();
                // 0x30 0x82 opens a DER SEQUENCE with a two-byte length, so those bytes are used
                // as read. Anything else goes through Base64 decoding first.
                if(rawCert[0] == 48 && rawCert[1] == -126){ //48 == 0x30 y -126 == 0x82
                    getCert().inicia(1,bis);
                }else{
                    convertToDER();
                    getCert().inicia(1,new ByteArrayInputStream(rawCert));
                }

                // Only this file branch sets iniciado. With bytes given to the constructor, every
                // getter parses the certificate again.
                iniciado = true;
            }catch(FileNotFoundException ex){
                throw new SgiCriptoException(ex.getMessage(),1);
            }catch(IOException ioex){
                throw new SgiCriptoException(ioex.getMessage(),2);
            }finally{
                if(fCert != null){
                    try{
                        fCert.close();
                    }catch(IOException cex){
                    }
                }
            }
        }else{
            if(rawCert[0] == 48 && rawCert[1] == -126){
                cert.inicia(1,new ByteArrayInputStream(rawCert));
            }else{
                convertToDER();
                cert.inicia(1,new ByteArrayInputStream(rawCert));
            }
        }
    }

    /**
     *
     * @param rawCert certificado en formato DER o PEM.
     */
    public DatosCertificado(byte[] rawCert) {
        this.rawCert = rawCert;
    }
    
    public DatosCertificado(String cert) {
        this.sCert = cert;
    }

    /**
     *
     * @return un objeto Date con la fecha en donde termina la vigencia.
     */
    public Date getVigenciaFinalAsDate(){
        X509Certificate cer = getCertificate();
        if(cer == null){
            return null;
        }
        return cer.getNotAfter();
    }

    /**
     * @return Un <code>String</code> con el nombre del titular del certificado
     */
    public String getNombreTitular() {
        // Every getter returns null on any exception, so null can mean an absent field or a
        // certificate that could not be read.
        try {
            if(!iniciado){
                inicia();
            }
            return cert.getTitular(SgiCertificado.NOMBRE);
        } catch (Exception ex) {
            return null;
        }
    }

    public String getCorreo() {
        try {
            if(!iniciado){
                inicia();
            }
            return cert.getTitular(SgiCertificado.CORREO);
        }catch(Exception ex){
            return null;
        }
    }

    /**
     * @return un <code>String</code> con la fecha en la que expira el certificado
     */
    public String getVigenciaFinal() {
        try {
            if(!iniciado){
                inicia();
            }
            return cert.getVigenciaFinal();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return un <code>String</code> con la fecha desde la que será válido el certificado
     */

    public String getVigenciaInicial() {
        try {
            if(!iniciado){
                inicia();
            }
            return cert.getVigenciaInicial();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return un <code>String</code> con el RFC del titular del certificado 
     */
    public String getRfcTitular() {
        try {
            if(!iniciado){
                inicia();
            }
            // The field may hold two values split by a slash, and only the part before it is
            // returned, trimmed. For example, "X / Y" gives "X".
            String dummy = cert.getTitular(SgiCertificado.RFC);
            if(dummy.contains("/")){
                dummy = dummy.substring(0, dummy.indexOf("/"));
            }
            dummy = dummy.replace('/', ' ').trim();
            return dummy;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     *
     * @return un <code>String</code> con la clave del registro federal de contribuyentes
     * del representante legal del contribuyentes
     */
    public String getRfcRl(){
        try {
            if(!iniciado){
                inicia();
            }
            String dummy = cert.getTitular(SgiCertificado.RFC);
            // Without a slash the result is "", not null. Otherwise the part from the slash on is
            // kept and the slash dropped, so "X / Y" gives "Y".
            if(!dummy.contains("/")){
                return "";
            }
            dummy = dummy.substring(dummy.indexOf("/"), dummy.length());
            dummy = dummy.replace('/', ' ').trim();
            return dummy;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return Un <code>int</code> diciendo el tipo de uso del certificado digital
     * 1 : permite cifrado de datos y acuerdo de llaves
     * 2 : en otro caso
     * -1 : si ocurre un error
     */
    public int getUso(){
        try {
            if(rawCert == null) inicia();
            if(rawCert[0] != 48 && rawCert[1] != -126){
                convertToDER();
            }
            
            X509Certificate certificado = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(rawCert));
            // getKeyUsage returns null when the extension is absent, which ends in the catch and
            // -1. Indices 3 and 4 are dataEncipherment and keyAgreement in the X.509 KeyUsage
            // order, which is what code 1 reports.
            boolean[] keyUsage = certificado.getKeyUsage();
            if(keyUsage[3] && keyUsage[4]){
                return 1;
            }
            
            return 2;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * @return un <code>String</code> con el número de serie del certificado
     * que está siendo utilizado por la aplicación.
     */
    public String getNumeroSerie(){
        try {
            if(!iniciado){
                inicia();
            }
            return cert.getNumSerie();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return un <code>String</code> con el CURP del titular del certificado
     */
    public String getCurp() {
        try {
            if(!iniciado){
                inicia();
            }
            String dato = cert.getTitular(SgiCertificado.CURP);
            
            // Only the part before the slash is kept, and every space is removed, not just leading
            // and trailing ones.
            if(dato.contains("/")){
                dato = dato.substring(0, dato.indexOf("/"));
            }
            
            return dato.replace(" ", "");
        } catch (Exception ex) {
            return null;
        }
    }

    public String getCurpRL() {
        try {
            if(!iniciado){
                inicia();
            }
            String dato = cert.getTitular(SgiCertificado.CURP);

            if(!dato.contains("/")){
                return "";
            }
            if(dato.contains("/")){
                // This needs a slash followed by a space. A slash without one makes indexOf return
                // -1, substring throws, and the method returns null.
                dato = dato.substring(dato.indexOf("/ "), dato.length());
            }

            return dato.replace("/ ", "");
        } catch (Exception ex) {
            return null;
        }
    }

    public String tipoDeCertificado() throws SgiCriptoException{
        String sTipCert = null;
        try {
            // Unlike the getters, this always starts the certificate again before reading its
            // type.
            inicia();
            if (getCert() != null) {
                int tipoCert = getCert().getType();
                // Types 1 and 2 map directly. Only type 3 is classified by its key usages.
                if (tipoCert == SgiCertificado.FIEL) {
                    sTipCert = "FIEL";
                } else if (tipoCert == SgiCertificado.SELLO) {
                    sTipCert = "SELLO";
                } else if (tipoCert == SgiCertificado.OTRO) {
                    List uso = getCert().getKeyUsageExt();
                    if (uso != null) {
                        if (uso.contains("digitalSignature") && uso.contains("nonRepudiation")) {
                            if (uso.contains("keyEncipherment") || uso.contains("dataEncipherment")) {
                                // FIEL needs digitalSignature, nonRepudiation, an encipherment
                                // usage, keyAgreement and a Netscape certificate type.
                                if (uso.contains("keyAgreement") && getCert().getNetscapeTypeCert() != null) {
                                    sTipCert = "FIEL";
                                }
                            } else {
                                // Without encipherment usages, SELLO is chosen only when field 24
                                // is present and reading the Netscape type throws. If it does not
                                // throw, sTipCert stays null.
                                if (getCert().getTitular(SgiCertificado.UNIDAD) != null) {
                                    try {
                                        getCert().getNetscapeTypeCert();
                                    } catch (SgiCriptoException ex) {
                                        sTipCert = "SELLO";
                                    }
                                } else {
                                    sTipCert = "DESCONOCIDO";
                                }
                            }
                        } else {
                            sTipCert = "DESCONOCIDO";
                        }
                    } else {
                        sTipCert = "DESCONOCIDO";
                    }
                }
            }

            // null is returned for types other than 1 to 3 and for type 3 certificates that match
            // no rule. Exceptions from inicia reach the caller.
            return sTipCert;
        } catch (SgiCriptoException ex) {
            throw ex;
        }
    }

    public boolean correspondenciaLlavPriv(SgiLlavePrivada llave){
        boolean corresponden = false;
        try{
            inicia();
            getCert();
            // Any SgiCriptoException while starting or comparing counts as no match.
            corresponden = getCert().correspondeciaConLlavePrivada(llave);
        }catch(SgiCriptoException ex){
            corresponden = false;
        }
        
        return corresponden;
    }

    /**
     * Método utilizado cuando el arreglo de bytes es en formato PEM. Le remueve
     * la parte del inicio y la del final y realiza la conversión a DER.
     * @return <code>boolean</code> si tuvo éxito o no la conversión.
     */
    
    private boolean convertToDER(){
        try{
            if(rawCert == null) inicia();
            
            String headerCert = "-----BEGIN CERTIFICATE-----";
            String footerCert = "-----END CERTIFICATE-----";

            String s = new String(rawCert);

            // 45 is the ASCII '-' that opens a PEM header. Only then are the header and footer
            // lines stripped before decoding.
            if(rawCert[0] == 45){
                s = s.replace(headerCert, "");
                s = s.replace(footerCert, "");
            }

            // rawCert is cleared before decoding, so a decoding failure leaves it null and returns
            // false.
            rawCert = null;
            rawCert = Base64.decode(s);
        }catch(Exception e){
            return false;
        }
        return true;
    }

}
