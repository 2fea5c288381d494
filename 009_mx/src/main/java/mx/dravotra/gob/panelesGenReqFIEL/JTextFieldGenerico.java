/*
 * Text field with a type-coded check of its text against the Validacion rules.
 */
package mx.dravotra.gob.panelesGenReqFIEL;

import javax.swing.JTextField;

import mx.dravotra.gob.utilerias.Validacion;

public class JTextFieldGenerico extends JTextField {

    /**
     * Returns its argument; the field's state is not read.
     */
    public boolean isMidificado(boolean valor) {
        return valor;
    }

    /**
     * Code "2" checks as CURP and "3" as e-mail; "4" and any other code return false.
     */
    public boolean isCorrecto(String texto, String tipoDato){
        Validacion val = new Validacion();
        //CURP
        if(tipoDato.equals("2")){
            if(val.curp(texto))
                return true;
        }
        //EMAIL
        else if(tipoDato.equals("3")){
            if(val.correo(texto))
                return true;
        }
        else if(tipoDato.equals("4")){
        }
        return false;
    }
}
