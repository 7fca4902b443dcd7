/*
 * Names a compiler option and says which values it accepts: a null value never, any other value
 * when no list was given, else only one equal, case-sensitively, to a listed value.
 */
package oracle.aurora.compiler;

/**
 * A compiler option: its name and the values it takes (null: any value).
 */
public class Option {
    private final String name;
    private final String[] values;

    public Option(String name, String[] values)
    {
        this.name = name;
        this.values = values;
    }

    public String getName()
    {
        return name;
    }

    public boolean isAllowed(String value)
    {
        if (value == null) {
            return false;
        }
        if (values == null) {
            return true;
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return true;
            }
        }
        return false;
    }
}
