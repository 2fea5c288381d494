/*
 * Mirrors the renewal form's text fields into the shared applicant record, handling field codes 1
 * CURP, 2 email, 4 and 5 password and confirmation, and 6 and 7 hints. Inserts are limited per
 * field, and the whole text is then copied into SolcediV2.contribuyente or
 * Contribuyente.contraseniaPistas. Removals are applied to the stored value using the event's
 * offset and length.
 */
package mx.dravotra.gob.utilerias;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import mx.dravotra.gob.Contribuyente;
import mx.dravotra.gob.DialogoMensaje;
import mx.dravotra.gob.SolcediV2;

/**
 * Codes outside the handled set, including 0 and 3, still let the document be edited freely but
 * are never copied anywhere.
 */
public class DocumentRenovacion extends PlainDocument {
    //Puede ser usado para cualquier campo de las captura de la pestaña de Datos Generales

    private int valorCampo;


    public DocumentRenovacion(int v) {
       super();
       this.valorCampo = v;
    }

    /**
     * Each case assumes the stored value equals the document text before the deletion, so that the
     * deleted range lines up. Only CURP tolerates a null stored value, which it leaves alone.
     */
    protected void postRemoveUpdate(DefaultDocumentEvent evento){
        StringBuffer dato;
        switch (valorCampo) {

            case 1: //CURP
                if( SolcediV2.contribuyente.getCurp()!= null ) {
                    dato = new StringBuffer(SolcediV2.contribuyente.getCurp());
                    dato.delete(evento.getOffset(), evento.getOffset() + evento.getLength());
                    SolcediV2.contribuyente.setCurp(dato.toString());
                }
                break;
            case 2: //Correo electrónico

                dato = new StringBuffer(SolcediV2.contribuyente.getEmail());
                dato.delete(evento.getOffset(), evento.getOffset() + evento.getLength());
                SolcediV2.contribuyente.setEmail(dato.toString());
                break;
            case 4:
                dato = new StringBuffer(Contribuyente.contraseniaPistas.getContrasenia());
                dato.delete(evento.getOffset(), evento.getOffset() + evento.getLength());
                Contribuyente.contraseniaPistas.setContrasenia(dato.toString());
                break;
            case 5 :
                dato = new StringBuffer(Contribuyente.contraseniaPistas.getConfirContrasenia());
                dato.delete(evento.getOffset(), evento.getOffset() + evento.getLength());
                Contribuyente.contraseniaPistas.setConfirContrasenia(dato.toString());
                break;
            case 6 :
                dato = new StringBuffer(Contribuyente.contraseniaPistas.getPista1());
                dato.delete(evento.getOffset(), evento.getOffset() + evento.getLength());
                Contribuyente.contraseniaPistas.setPista1(dato.toString());
                break;
            case 7:
                dato = new StringBuffer(Contribuyente.contraseniaPistas.getPista2());
                dato.delete(evento.getOffset(), evento.getOffset() + evento.getLength());
                Contribuyente.contraseniaPistas.setPista2(dato.toString());
                break;


        }


    }

    public void insertString( int offset, String texto, AttributeSet atributos ) throws BadLocationException {

	       if ( texto == null) return;
         if (this.valorCampo==1){
              // CURP text is cut to 18, accepted only if current length plus length is at most 18, and
              // stored upper-case.
              if ( (texto.length()) > 18 ){
                  texto = texto.substring(0, 18);
               }
              // For example, with 15 characters already present, a 5-character insert is rejected
              // whole rather than cut to the 3 that would fit.
              if ( (super.getLength() + texto.length()) <= 18   ){
                  super.insertString(offset, texto.toUpperCase(), atributos);
              }
         }
         else if (this.valorCampo==4 || this.valorCampo==5){
             // Prints the length the password field would reach, before the 256 limit is checked.
             System.out.println(super.getLength() + texto.length());
             if((super.getLength() + texto.length()) <= 256 ){
                 super.insertString(offset, texto, atributos);
             }
             else{
                 // An overlong password insert is refused with an information dialog whose text
                 // comes from the ERR_R_M17 error property.
                 new DialogoMensaje(  "", SolcediV2.getInstance().getERRProperties().getProperty("ERR_R_M17"), DialogoMensaje.TIPO_INFORMACION, 1).setJOptionPane();
             }
         }else {
             // Email, hints and unhandled codes accept inserts of any length.
             super.insertString(offset, texto, atributos);
         }
             // Runs even after a rejected insert and rereads the whole text, so the stored value
             // follows the document after every call.
             switch (this.valorCampo) {

                 case 1 :
                     SolcediV2.contribuyente.setCurp(super.getText(0,super.getLength()));
                     break;
                 case 2:
                     SolcediV2.contribuyente.setEmail(super.getText(0,super.getLength()));
                     break;

                 case 4:
                     Contribuyente.contraseniaPistas.setContrasenia(super.getText(0,super.getLength()));
                     break;
                 case 5 :
                     Contribuyente.contraseniaPistas.setConfirContrasenia(super.getText(0,super.getLength()));
                     break;
                 case 6 :
                     Contribuyente.contraseniaPistas.setPista1(super.getText(0,super.getLength()));
                     break;
                 case 7:
                     Contribuyente.contraseniaPistas.setPista2(super.getText(0,super.getLength()));
                     break;
             }
    }

}
