package utils.swing.cui;

/**
 * The icon paths of the configurable forms (CUI). An application's icon list implements it, so the
 * form icons and its own are read from one place.
 */
public interface CUIIcons {
}
