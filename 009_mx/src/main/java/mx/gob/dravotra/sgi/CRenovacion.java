/*
 * Envelope generator that keeps CEnsobretado's behaviour unchanged and adds no members.
 */
package mx.gob.dravotra.sgi;

public class CRenovacion extends CEnsobretado {
}
