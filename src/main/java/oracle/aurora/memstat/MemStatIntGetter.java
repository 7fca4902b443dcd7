package oracle.aurora.memstat;

/**
 * Reads one int figure from a value, e.g. a count from a Statistics.
 */
interface MemStatIntGetter {
    int get(Object val);
}
