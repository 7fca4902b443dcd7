/*
 * Stand-in for the SQLJ profile customizer of the database's SQLJ runtime: it would add the
 * database's own statement forms to a serialized SQLJ profile. This runtime has no such forms,
 * so the profile comes back as it is, after checking that it is a serialized Java object.
 */
package sqlj.framework.ide.aurora;

import java.io.IOException;

import oracle.aurora.rdbms.Schema;

public final class AuroraCustomizer {
    private AuroraCustomizer() {}

    public static byte[] customize(String name, byte[] profile, Schema schema) throws Exception {
        if (profile.length < 4 || (profile[0] & 0xff) != 0xac || (profile[1] & 0xff) != 0xed) {
            throw new IOException(name + " is not a serialized SQLJ profile");
        }
        return profile;
    }
}
