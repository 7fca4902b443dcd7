/*
 * Stands in for the VM's runtime extensions class. MemStat only loads it by name, to leave its
 * static fields out of the report; no member of it is called.
 */
package oracle.aurora.util;

public final class RuntimeExtensions {
    private RuntimeExtensions() {}
}
