package sun.tools.java;

/**
 * Where the compiler finds the sources of the schema: the file name of a source object.
 */
public class OracleClassLocation {

    /**
     * The file name of the source object named path: "a/b/C" gives "a/b/C.java"; a name that
     * already ends in ".java" or ".sqlj" is its own file name.
     */
    public static String pathToFilename(String path)
    {
        if (path.endsWith(".java") || path.endsWith(".sqlj")) {
            return path;
        }
        return path + ".java";
    }
}
