package faq;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/** A search of the provider catalogue that fills a result list as it goes. */
public interface SearchEngine {
    Vector getResults();

    void stop();

    boolean isSearching();

    void search(String term, Vector results);

    void searchAsync(String term);

    Image getImage(Object result);

    void setUpdateCallback(Runnable callback);

    void setDoneCallback(Runnable callback);
}
