// Thrown by ConfigManager getters when the value asked for is not available, e.g. no config has
// been fetched yet or the last fetch failed.
package tv.belsario.config.api;

public class ConfigDBException extends Exception {

    public ConfigDBException(String message) {
        super(message);
    }
}
