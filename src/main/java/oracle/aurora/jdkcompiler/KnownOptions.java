package oracle.aurora.jdkcompiler;

import java.nio.charset.Charset;
import java.util.Hashtable;

import oracle.aurora.compiler.Option;

/**
 * The compiler options that can be stored for a name, by option name: online, locator, debug
 * and verifier_warn_only take true or false; encoding takes the name of a character encoding
 * of this VM.
 */
public class KnownOptions extends Hashtable {

    public KnownOptions()
    {
        String[] flag = {"true", "false"};
        add(new Option("online", flag));
        add(new Option("locator", flag));
        add(new Option("debug", flag));
        add(new Option("verifier_warn_only", flag));
        add(new Option("encoding", null) {
            public boolean isAllowed(String value)
            {
                try {
                    return value != null && Charset.isSupported(value);
                }
                catch (IllegalArgumentException badName) {
                    return false;
                }
            }
        });
    }

    private void add(Option option)
    {
        put(option.getName(), option);
    }
}
