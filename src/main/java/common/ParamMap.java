package common;

import java.util.HashMap;

/**
 * A String to String map of named parameters.
 */
public class ParamMap extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public String getString(String key) {
        return this.get(key);
    }
}
