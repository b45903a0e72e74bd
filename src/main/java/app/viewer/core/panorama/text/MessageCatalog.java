package app.viewer.core.panorama.text;

import java.util.ResourceBundle;

/**
 * The messages of the program, read from the resource bundle "messages".
 */
public class MessageCatalog {

    /**
     * The bundle of messages
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("messages");

    /**
     * @param key The key of the message, such as "resource/error.iip04"
     * @return The message
     */
    public String getMessage(String key) {
        return bundle.getString(key);
    }
}
