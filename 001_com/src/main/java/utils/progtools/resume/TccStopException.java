/*
 * An Error subclass with no members, so methods that throw it need not declare it.
 */
package utils.progtools.resume;

public class TccStopException extends Error {

}
