package app.util;

/** An option that can be the selected one of its list. */
public interface Selectable {
    boolean isDefaultSelected();

    void selectDefault();
}
