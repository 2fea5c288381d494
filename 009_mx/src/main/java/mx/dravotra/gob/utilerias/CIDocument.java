package mx.dravotra.gob.utilerias;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import mx.dravotra.gob.SolcediV2;
import mx.dravotra.gob.Sucursal;
import mx.dravotra.gob.listeners.CIDListener;

/**
 * Clase utilizada para los campos de texto que hay en la leyenda
 * 1. Nombre de la sucursal
 * 2. Contraseña de la sucursal
 * 3. Confirmación de la contraseña
 */



public class CIDocument extends PlainDocument {

    /**
     * dato selects which field of the current branch this document mirrors: 0 name, 1 password, 2
     * confirmation. Any other value keeps the text only in the document.
     */
    private int dato;
    /**
     * max is inclusive. With max 10 and 8 characters present, a 2-character insert is accepted and
     * a 3-character one is dropped.
     */
    private int max;


    /**
     * Constructor que se encarga de incializar el documento.
     * Agrega el listener CIDListener al objeto al crearlo.
     * @param dato Tipo de dato que recibirá el documento para asignarle valores.
     * @param max Maximo de caracteres que acepta el campo.
     */

    public CIDocument(int dato, int max) {

        super();
        this.dato = dato;
        this.max = max;
        // Registered in the constructor, so every instance carries a CIDListener without the
        // caller adding one.
        this.addDocumentListener(new CIDListener());


    }




    /**
     * Método que regresa el tipo de dato manejado por el objeto.
     * @return
     */

    public int getDato() {
        return dato;
    }



    /**
     * Método sobreescrito que permite eliminar caracteres de la cadena.
     * @param evento
     */

    protected void postRemoveUpdate(DefaultDocumentEvent evento){
        StringBuffer tmp;
        // Replays the deletion on the stored value by offset and length, so that value must
        // already equal the document text. An offset past its end throws
        // StringIndexOutOfBoundsException.
        switch (dato) {

            // Removals update the name and the id, as inserts do.
            case Sucursal.NOMBRE:
                  //El valor que será asignado a la sucursal
                  tmp = new StringBuffer(SolcediV2.getInstance().getSucursalActual().nombre);
                  tmp.delete( evento.getOffset(), evento.getOffset() + evento.getLength());
                  SolcediV2.getInstance().getSucursalActual().setNombre(tmp.toString());
                  SolcediV2.getInstance().getSucursalActual().id=tmp.toString();
            break;
            case Sucursal.CONTRASENIA:
                 //Contraseña de la sucursal
                 tmp = new StringBuffer(SolcediV2.getInstance().getSucursalActual().contrasenia);
                 tmp.delete( evento.getOffset(), evento.getOffset() + evento.getLength());
                 SolcediV2.getInstance().getSucursalActual().setContrasenia(tmp.toString());
            break;
            case Sucursal.CONF_CONTRASENIA:
                 tmp = new StringBuffer(SolcediV2.getInstance().getSucursalActual().conf_contrasenia);
                 tmp.delete( evento.getOffset(), evento.getOffset() + evento.getLength());
                 SolcediV2.getInstance().getSucursalActual().setConfirmacion(tmp.toString());
            break;

           
        }
        
    }


    /**
     * Método sobreescrito que permite agregar caracteres al documento.
     * Previamente se hace una validación en caso de que la suma del
     * largo del buffer con el que será agregado no rebase el maximo permitido por
     * esta clase.
     * @param offset
     * @param texto
     * @param atributos
     * @throws BadLocationException
     */

    public void insertString( int offset, String texto, AttributeSet atributos ) throws BadLocationException {

	       // A null insert is ignored and leaves the stored values untouched.
	       if ( texto == null) return;
               

         // An insert that would pass max is dropped whole, not truncated, and the user is not
         // told.
         if ( (super.getLength() + texto.length()) <=  this.max) {

             //Se invoca el método heredado
             super.insertString(offset, texto, atributos);
             switch (dato) {
                 
                 case Sucursal.NOMBRE :
                     //El valor que será asignado a la sucursal
                    SolcediV2.getInstance().getSucursalActual().setNombre(super.getText(0,super.getLength()));
                    
                        
                    // The id is overwritten with the same text as the name on every accepted
                    // insert in this field.
                    SolcediV2.getInstance().getSucursalActual().id=super.getText(0,super.getLength());
                     break;
                 case Sucursal.CONTRASENIA :
                     //El valor de la contraseña
                    SolcediV2.getInstance().getSucursalActual().setContrasenia(super.getText(0, super.getLength()));
                     break;
                 case Sucursal.CONF_CONTRASENIA:
                     //El valor de la confirmación de la contraseña
                    SolcediV2.getInstance().getSucursalActual().setConfirmacion(super.getText(0,super.getLength()));
                     break;
                 
             }
         }else {

             switch(dato) {

                 case Sucursal.NOMBRE:
                     //Nombre

                     
                       

                     break;
       

             }
         }



    }

}
