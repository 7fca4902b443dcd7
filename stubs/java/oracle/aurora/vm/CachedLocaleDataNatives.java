/*
 * Stands in for the VM behind the native method of CachedLocaleData (bound by the agent,
 * standin.agent.NativeBinder): the class whose code made the cache, past the cache's own frames
 * and those of the environment plug-in it was asked for through.
 */
package oracle.aurora.vm;

import java.util.Set;

class CachedLocaleDataNatives {
    private static final Set<String> SKIPPED = Set.of(CachedLocaleDataNatives.class.getName(),
        CachedLocaleData.class.getName(), EnvironmentSpecific.class.getName(),
        "oracle.aurora.rdbms.EnvironmentSpecificImpl");

    static Class getCallerClass() {
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
            .walk(s -> s.map(StackWalker.StackFrame::getDeclaringClass)
                  .filter(c -> !SKIPPED.contains(c.getName())).findFirst().orElse(null));
    }
}
