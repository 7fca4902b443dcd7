/*
 * Name and class-name pair, like those returned when listing a context, with an extra flag marking
 * whether the entry is a link.
 */
package oracle.aurora.namespace;

import javax.naming.NameClassPair;

public class BindingDigest extends NameClassPair
{
    /**
     * False unless set by the four-argument constructor; nothing here changes it afterward.
     */
    boolean isLink = false;

    public BindingDigest (String name, String className)
    {
        super (name, className);
    }

    public BindingDigest (String name, String className, boolean isRelative)
    {
        super (name, className, isRelative);
    }

    public BindingDigest (String name, String className, boolean isRelative, boolean isLink)
    {
        super (name, className, isRelative);
        this.isLink = isLink;
    }

    public boolean isLink ()
    {
        return isLink;
    }
}
