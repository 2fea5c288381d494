/*
 * Keeps text fields of the general-data form in step with the shared applicant record, copying
 * each edit into SolcediV2.contribuyente or Contribuyente.contraseniaPistas according to a field
 * code given at construction. insertString applies per-field limits, and maxCaracteres cuts, trims
 * and upper-cases the two 13-character fields and the 18-character one. The whole document text is
 * then stored. postRemoveUpdate applies each deletion to the stored value instead of rereading the
 * text.
 */
package mx.dravotra.gob.utilerias;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import mx.dravotra.gob.Contribuyente;
import mx.dravotra.gob.SolcediV2;

/**
 * Field codes: 0 RFC, 1 CURP, 2 email, 3 the value set through setRFCRL, 4 and 5 password and
 * confirmation, 6 and 7 the two hints. Any other code inserts freely and stores nothing.
 */
public class DocumentGRFIEL extends PlainDocument {
    //Puede ser usado para cualquier campo de las captura de la pestaña de Datos Generales

    private int valorCampo;

    
    public DocumentGRFIEL(int v) {
       super();
       this.valorCampo = v;
    }

    /**
     * Deletion applies the event's offset and length to the stored value, so it relies on that
     * value matching the document text. For example, a stored "ABC123" with 3 characters removed
     * at offset 2 becomes "AB3".
     */
    protected void postRemoveUpdate(DefaultDocumentEvent evento){
        StringBuffer dato;
        switch (valorCampo) {

            case 0: //RFC
                dato = new StringBuffer(SolcediV2.contribuyente.getRFC());
                dato.delete(evento.getOffset(), evento.getOffset() + evento.getLength());
                SolcediV2.contribuyente.setRFC(dato.toString());
                break;
            case 1: //CURP
                // Only the CURP case checks the stored value for null first, and it leaves a null
                // value unchanged.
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
            case 3:
                dato = new StringBuffer(SolcediV2.contribuyente.getRFCRL());
                dato.delete(evento.getOffset(), evento.getOffset() + evento.getLength());
                SolcediV2.contribuyente.setRFCRL(dato.toString());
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

    /**
     *
     * @param offset Posición donde se insertará el String
     * @param campo Campo que solicita el llamado al método
     * @param tam    Tamaño máximo del JTextField que hizo el llamado
     * @param atributos Atributos del campo que se verificará
     * @throws BadLocationException
     */
    public void maxCaracteres(int offset,String campo, int tam,AttributeSet atributos) throws BadLocationException {

         // Cutting first lets a long paste into an empty field still fit: 15 characters with tam
         // 13 become 13, and 0 plus 13 passes the check.
         if (campo.length() > tam){    //Si el tamaño del String actual es mayor al estipulado será cortado
             campo = campo.substring(0,tam);
         }
         // The check uses the current length of the text. With tam 13, inserting 4 characters
         // into a field that already holds 10 is dropped whole.
         if ( (super.getLength() + campo.length()) <=  tam){

              // Trimming comes after the length check, so the inserted text may be shorter than
              // the length that was allowed. It is then inserted upper-case.
              campo = campo.trim();
              super.insertString(offset, campo.toUpperCase(), atributos);
         }
    }


    /**
     * Password fields 4 and 5 accept at most 256 characters in total and drop a longer insert
     * whole without notice. Email, hint and unhandled fields accept any length.
     */
    public void insertString( int offset, String texto, AttributeSet atributos ) throws BadLocationException {

	       if ( texto == null) return;


         if (this.valorCampo==0 || this.valorCampo==3) {
             maxCaracteres(offset,texto,13,atributos);
         }else if (this.valorCampo==1){
             maxCaracteres(offset,texto,18,atributos);
         }
         else if (this.valorCampo==4 || this.valorCampo==5){
             if((super.getLength() + texto.length()) <= 256 ){
                 super.insertString(offset, texto, atributos);
             }
         }else {
             super.insertString(offset, texto, atributos);
         }
             // This runs whether or not the text was inserted and stores the whole current text,
             // so the stored value matches the document after every insert call.
             switch (this.valorCampo) {
                 case 0:
                     SolcediV2.contribuyente.setRFC(super.getText(0,super.getLength()));
                     break;
                 case 1 :
                     SolcediV2.contribuyente.setCurp(super.getText(0,super.getLength()));
                     break;
                 case 2:
                     SolcediV2.contribuyente.setEmail(super.getText(0,super.getLength()));
                     break;
                 case 3:
                     SolcediV2.contribuyente.setRFCRL(super.getText(0,super.getLength()));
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
