package mx.dravotra.gob.utilerias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import mx.dravotra.gob.Contribuyente;
import mx.dravotra.gob.panelesGenReqFIEL.CapturaDatosFIEL;

import org.junit.Test;

public class ValidacionTest {

    @Test
    public void taxpayerDataFormatsAndEmbeddedDates() {
        Contribuyente c = new Contribuyente();
        c.setRFC("ABC12X");
        assertFalse(c.isRFC());
        c.setRFC("GOMA800101AB1");
        assertTrue(c.isRFC());
        assertTrue(Validacion.rfc("ABC800101AB1"));
        assertFalse(Validacion.fecha("rfc", "GOMA801301AB1"));
        c.setCurp("GOMA800101HDFRRN09");
        assertTrue(c.isCurp());
        c.setCurp("GOMA800230HDFRRN09");
        assertFalse(c.isCurp());
        assertFalse(Validacion.curp("GOMA800101XDFRRN09"));
        assertTrue(Validacion.correo("ana@example.com"));
        assertFalse(Validacion.correo("ana@example"));
    }

    @Test
    public void passwordStrengthBandsAndPathCharacters() {
        assertTrue(Validacion.strength("abc") < 50);
        int media = Validacion.strength("abcdefgh");
        assertTrue(media > 50 && media < 75);
        assertTrue(Validacion.strength("Clave2026Fiel") > 75);
        assertEquals("Sucursal Sur", Validacion.reemplazaCharsPath("Sucursal/ Sur?"));
    }

    @Test
    public void taxpayerTurningEighteenLaterThisYearIsAMinor() {
        Calendar nacimiento = Calendar.getInstance();
        nacimiento.add(Calendar.YEAR, -18);
        nacimiento.add(Calendar.DAY_OF_MONTH, 1);
        String rfc = "GOMA" + new SimpleDateFormat("yyMMdd").format(nacimiento.getTime()) + "AB1";
        assertFalse(rfc, CapturaDatosFIEL.validaEdad(rfc));
        nacimiento.add(Calendar.DAY_OF_MONTH, -1);
        assertTrue(CapturaDatosFIEL.validaEdad("GOMA" + new SimpleDateFormat("yyMMdd").format(nacimiento.getTime()) + "AB1"));
    }
}
