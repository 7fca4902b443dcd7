/*
 * Lists naming contexts for the shell. parseArgs sets flags from the leading options and collects
 * the names, defaulting to ".". When a detailed, directory-only or recursive listing is asked for,
 * invoke passes the names and flags to Ls_old. Otherwise a context is listed in columns, with
 * directories marked by a slash, and any other object prints its name.
 */
package oracle.aurora.namespace.shell;

import java.util.Vector;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import oracle.aurora.namespace.BindingDigest;

public class Ls extends ToolImpl {

  public Name[] names = null;
  public boolean detailed = false;    /* -l flag */
  public boolean dirOnly = false;     /* -dir flag */
  public boolean recurse = false;     /* -R flag */

  public void invoke() throws NamingException {
    if (detailed || dirOnly || recurse) {
      // Ls_old does the detailed, names-only and recursive listings.
      Ls_old old = (Ls_old) new Ls_old().initializeFrom(this);
      old.dir = names;
      old.detailed = detailed;
      old.listDirOnly = dirOnly;
      old.recursively = recurse;
      old.invoke();
      return;
    }
    for (int i=0; i<names.length; i++) {
      // lookupLink keeps a link from being followed. A non-context object falls to the catch and
      // prints just its name.
      Object obj = wd.lookupLink(names[i]);
      try {
        list((Context)obj);
      } catch (ClassCastException ex) {
        print(names[i], obj);
      }
    }
  }

  /* list the top level entries of the context in columns */

  void list(Context ctx) throws NamingException {
      NamingEnumeration list = ctx.list("");
      Vector pairs = new Vector();
      while (list.hasMore()) pairs.addElement(list.next());
      NameClassPair[] nameClassPairs = new NameClassPair[pairs.size()];
      pairs.copyInto(nameClassPairs);
      // Each cell is the longest name plus 4 characters, and the columns fit in 80. Entries fill
      // column by column at index rows*j+i. For 10 names with a longest of 12: max 16, columns 5,
      // rows 10/5+1 = 3. Column 0 then shows entries 0 to 2, and column 3 shows only entry 9.
      int max = 0;
      for (int i=0; i<nameClassPairs.length; i++)
        max = Math.max(max, nameClassPairs[i].getName().length());
      max = max + 4;
      int columns = Math.max(1, (int) Math.floor(80 / max));
      int rows = (nameClassPairs.length / columns) + 1;
      for (int i=0; i<rows; i++) {
        for (int j=0; j<columns; j++) {
          if ((rows * j + i) >= nameClassPairs.length) break;
          print(ctx, nameClassPairs[rows * j + i], max);
        }
        System.out.println();
      }
  }



  /**
   * Flags are read only before the first name, and an unrecognised one starting with '-' is
   * ignored.
   */
  protected void parseArgs(String[] argv) throws NamingException {
    int i;
    for (i=0; i<argv.length; i++) {
      if (argv[i].startsWith("-")) {
        if (argv[i].equals("-dir")) dirOnly = true;
        if (argv[i].equals("-l")) detailed = true;
        if (argv[i].equals("-ld") || argv[i].equals("-dl")) { dirOnly = true; detailed = true; }
        if (argv[i].equals("-R")) recurse = true;
        if (argv[i].equals("-lR") || argv[i].equals("-Rl")) { detailed = true; recurse = true; }
      } else {
        break;
      }
    }

    if (argv.length == i) {
      names = new Name[1];
      names[0] = wd.parse(".");
      return;
    }

    names = new Name[argv.length - i];
    int j = 0;
    for ( ; i<argv.length; i++) names[j++] = wd.parse(argv[i]);
  }


  /**
   * Pads with spaces up to width; a name at least width long gets no padding.
   */
  void print(String name, int width) {
    System.out.print(name);
    for (int i=0; i<width-name.length(); i++) {
      System.out.print(" ");
    }
  }


  /**
   * Shows a directory mark when the class name is javax.naming.Context, or when the pair is a
   * BindingDigest link. For a pair that is not a BindingDigest, it also shows the mark when
   * looking the name up returns a Context.
   */
  void print(Context ctx, NameClassPair pair, int width) throws NamingException {
    if (pair.getClassName().equals("javax.naming.Context")) {
      printDir(pair.getName(), width);
      return;
    }

    try {
      if (((BindingDigest) pair).isLink()) {
        printDir(pair.getName(), width);
        return;
      }
    } catch (ClassCastException ex) {
      if (ctx.lookup(pair.getName()) instanceof Context) {
        printDir(pair.getName(), width);
        return;
      }
    }

    print(pair.getName(), width);
  }


  void print(Name name, Object obj) throws NamingException {
    System.out.println(wd.transform(name).toString());
  }


  /**
   * The slash counts toward the padded width.
   */
  void printDir(String name, int width) {
    System.out.print(name);
    System.out.print('/');
    for (int i=0; i<width-(name.length()+1); i++) {
      System.out.print(" ");
    }
  }






private void printMonth(String s)
  {
    if (s.equals("01"))
      System.out.print("Jan ");
    else if (s.equals("02"))
      System.out.print("Feb ");
    else if (s.equals("03"))
      System.out.print("Mar ");
    else if (s.equals("04"))
      System.out.print("Apr ");
    else if (s.equals("05"))
      System.out.print("May ");
    else if (s.equals("06"))
      System.out.print("Jun ");
    else if (s.equals("07"))
      System.out.print("Jul ");
    else if (s.equals("08"))
      System.out.print("Aug ");
    else if (s.equals("09"))
      System.out.print("Sep ");
    else if (s.equals("10"))
      System.out.print("Oct ");
    else if (s.equals("11"))
      System.out.print("Nov ");
    else if (s.equals("12"))
      System.out.print("Dec ");
    else
      System.out.print("NOT possible ");
  }
}
