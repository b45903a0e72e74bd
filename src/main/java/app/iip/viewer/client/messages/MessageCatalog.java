package app.iip.viewer.client.messages;

/**
 * Supplies the messages that the tile loader prints.
 */
public interface MessageCatalog {

    /**
     * @param key The key of the message, such as "resource/error.iip12"
     * @return The message
     */
    String getMessage(String key);
}
