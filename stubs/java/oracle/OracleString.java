package oracle;

/**
 * Stand-in for the VM's VARCHAR argument type, in which the database hands text to Java and
 * takes it back.
 */
public class OracleString {
    private final String value;

    public OracleString(String value) {
        this.value = value;
    }

    public String toString() {
        return value;
    }
}
