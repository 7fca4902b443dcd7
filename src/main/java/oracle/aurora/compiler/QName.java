package oracle.aurora.compiler;

/**
 * A qualified Java name such as "a.b.C". Its qualifiers, "a.b", "a" and finally "", name the
 * levels it belongs to.
 */
public class QName {
    private final String name;

    public QName(String name)
    {
        this.name = name == null ? "" : name;
    }

    /** The name without its last part: "a.b" for "a.b.C", "" for "C", and null for "". */
    public QName qualifier()
    {
        if (name.length() == 0) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        return new QName(dot < 0 ? "" : name.substring(0, dot));
    }

    public String getName()
    {
        return name;
    }

    public String toString()
    {
        return name;
    }
}
