/*
 * Declares ExtraInfo as a final class with no fields or methods.
 */
package e.checkxml;

public final class ExtraInfo {
}
