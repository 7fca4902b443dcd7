package oracle.aurora.compiler;

import java.util.Enumeration;

/**
 * Compiler option values, stored per level: a qualified name, one of its qualifiers, or "" for
 * every name. A name takes the value stored at the most specific of these levels that has one.
 */
public abstract class OptionTable {

    public abstract void addValue(String what, String option, String value);

    public abstract Enumeration getValues(String level, String option);

    public abstract void resetValues(String what, String option);

    /**
     * The option's value for the name: stored for the name itself, else for its nearest
     * qualifier that has one; null when none has.
     */
    public String get(QName name, Option option)
    {
        for (QName level = name; level != null; level = level.qualifier()) {
            Enumeration values = getValues(level.toString(), option.getName());
            if (values.hasMoreElements()) {
                return (String) values.nextElement();
            }
        }
        return null;
    }

    /** Stores the value for the name, in place of the one it had. */
    public void set(QName name, Option option, String value)
    {
        resetValues(name.toString(), option.getName());
        addValue(name.toString(), option.getName(), value);
    }

    /** Removes the value stored for the name itself. */
    public void reset(QName name, Option option)
    {
        resetValues(name.toString(), option.getName());
    }
}
