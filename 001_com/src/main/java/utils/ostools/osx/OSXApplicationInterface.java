package utils.ostools.osx;

/**
 * Handlers an application supplies for about, preferences and quit requests.
 */
public interface OSXApplicationInterface
{
    public void about();
    public void preferences();
    
    /**
     * 
     * @return true if the application can quit. false if should not quit. 
     */
    public boolean quit();
}
