package oracle.aurora.util;

import java.io.PrintWriter;

/**
 * Running statistics of a series of samples.
 */
public class Statistics
{
    protected int n;
    protected double total, min, max;

    public void sample(double value) {
	if (n == 0 || value < min) min = value;
	if (n == 0 || value > max) max = value;
	total += value;
	n++;
    }

    public int nSamples() {
	return n;
    }

    public double total() {
	return total;
    }

    /** The smallest sample, 0 with none. */
    public double minimum() {
	return min;
    }

    /** The largest sample, 0 with none. */
    public double maximum() {
	return max;
    }

    /** The mean of the samples, 0 with none. */
    public double mean() {
	return n == 0 ? 0 : total / n;
    }

    public void print(PrintWriter w) {
	w.println("samples: " + n + ", total: " + total + ", minimum: " + min
		  + ", maximum: " + max + ", mean: " + mean());
    }
}
