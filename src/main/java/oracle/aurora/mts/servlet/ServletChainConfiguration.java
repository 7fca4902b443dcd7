/*
 * Servlet configuration that also holds an array of post-filter names, and whose installFilters
 * override does nothing.
 */
package oracle.aurora.mts.servlet;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.aurora.mts.ProcessingState;

public class ServletChainConfiguration extends ServletConfiguration {
    String postFilters[];

    public ServletChainConfiguration() {
    }

    public void installFilters(ProcessingState state, ServletRequest request, ServletResponse response) {
    }
}
