/*
 * Holds a colour tag's id, name and code as strings, set once in the constructor and read through
 * getters.
 */
package app.remote.items;

public class ColorTag {

    private String id, name, code;

    public ColorTag(String id, String name, String code) {
        this.id = id;
        this.name = name;
        this.code = code;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
