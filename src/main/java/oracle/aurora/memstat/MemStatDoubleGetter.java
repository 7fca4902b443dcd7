package oracle.aurora.memstat;

/**
 * Reads one double figure from a value, e.g. the mean of a Statistics.
 */
interface MemStatDoubleGetter {
    double get(Object val);
}
