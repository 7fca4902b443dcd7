/*
 * Reads a Java class file into mutable structures, writes them back in the same binary layout, and
 * prints them as an indented text tree. Each structure type parses itself in a constructor from a
 * shared RawInput, serializes itself through a write method on a RawOutput, and prints itself
 * through output on a FmtOutput, with each parent calling its children in file order. Class sits
 * at the top, holding the constant pool, interfaces, fields, methods and attributes. Attributes
 * stay as raw bytes, though Code can decode one from its data. Counts are stored beside their
 * arrays, and dump and main connect parsing, printing and re-serializing for one stream.
 */
package oracle.aurora.util.classfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import oracle.aurora.util.tools.ToolError;
import oracle.aurora.util.tools.ToolException;

/**
 * Parse, read, and write java classes in raw format.
 */
public class Raw
{
  /**
   * Reads the big-endian fields of the class file layout; every parsing constructor in this file
   * pulls from one shared instance, so reads must happen in exact file order.
   */
  public static class RawInput
  {
    DataInputStream din;
    /**
     * Holds a stream only so that toString, and through it messages such as the unrecognized-tag
     * error in Constant, can show where the input came from.
     */
    InputStream name; // debugging
    public RawInput(DataInputStream din)
    {
      this.din = din;
      this.name = din;
    }

    public RawInput(InputStream in)
    {
      this(new DataInputStream(in));
      // Replaces the name set by the delegated constructor, so messages show the caller's stream
      // rather than the internal DataInputStream wrapper.
      this.name = in;
    }
    
    public RawInput(byte[] bytes)
    {
      this(new ByteArrayInputStream(bytes));
    }

    /**
     * Reads exactly length bytes or fails, because readFully waits until all of them arrive; a
     * short input or a failed allocation becomes a ToolException naming the length, while other
     * IOExceptions pass through unchanged.
     */
    public byte[] bytes(int length) throws IOException, ToolException
    {
      try
      {
        byte[] array = new byte[length];
        din.readFully(array);
        return array;
      }
      catch (OutOfMemoryError e)
      {
        throw new ToolException("could not allocate " + length + " bytes ");
      }
      catch (EOFException e)
      {
        throw new ToolException("attempt to read " + length +
              " bytes from file reached end of file ");
      }
    }

    public String toString()
    {
      return "RawInput("+name+")";
    }

    public int u1() throws IOException
    {
      return din.readUnsignedByte();
    }

    public int u2() throws IOException
    {
      return din.readUnsignedShort();
    }

    /**
     * The value is a signed int, so a field of 0x80000000 or more comes back negative; Attribute
     * and Code use the result as a byte count.
     */
    public int u4() throws IOException
    {
      return din.readInt();
    }
  }

  /**
   * Lets each structure print itself as a named node; FmtOutput.out(String, Fmt) calls back into
   * output, so nested structures recurse while sharing one indent level.
   */
  interface Fmt
  {
    public abstract void output(String name, FmtOutput fout);
  }

  /**
   * Prints an indented text tree in which level counts two-space indents; each push must be
   * matched by a pop, or every later line is shifted.
   */
  public static class FmtOutput
  {
    PrintStream writer;
    int level = 0;

    public FmtOutput(PrintStream writer)
    {
      this.writer = writer;
    }

    void indent()
    {
      for (int x = 0; x < level; x++)
        writer.print("  ");
    }

    void out(String name)
    {
      indent();
      writer.println(name);
    }

    void out(String name, int x)
    {
      out(name, Integer.toString(x));
    }

    void out(String name, String value)
    {
      indent();
      writer.println(name + " = " + value);
    }

    void out(String name, Fmt f)
    {
      f.output(name, this);
    }

    /**
     * Prints a header line, then the bytes one level deeper as lowercase hex without zero padding,
     * so 0x0a shows as "a", 32 to a line. For 40 bytes the loop prints the first 32 when x reaches
     * 31, and the tail check prints the remaining 8; for an empty array only the header appears.
     */
    void out(String name, byte[] bytes)
    {
      out(name,"");
      push();
      StringBuffer accum = new StringBuffer();
      for (int x = 0; x < bytes.length; x++)
      {
        accum.append(Integer.toHexString(bytes[x] & 0xff));
        accum.append(" ");
        if (x % 32 == 32-1)
        {
          indent();
          writer.println(accum.toString());
          accum = new StringBuffer();
        }
      }
      if (bytes.length % 32 != 0)
      {
        indent();
        writer.println(accum.toString());
      }
      pop();
    }


    void outHex(String name, int x)
    {
      out(name, Integer.toHexString(x));
    }

    /**
     * Byte arrays go to the hex dump and any other object is printed through toString, so a null
     * obj throws NullPointerException.
     */
    void outObject(String name, Object obj)
    {
      if (obj instanceof byte[])
        out(name, (byte[])obj);
      else
        out(name, obj.toString());
    }
    
    void pop()
    {
      level--;
    }

    void push()
    {
      level++;
    }
  }

  /**
   * Mirrors RawInput: u1, u2 and u4 write the low 8, 16 or 32 bits big-endian, so a value too
   * large for its field is cut down to those bits rather than rejected.
   */
  public static class RawOutput
  {
    DataOutputStream dout;
    public RawOutput(DataOutputStream dout)
    {
      this.dout = dout;
    }

    public DataOutputStream stream()
    {
      return dout;
    }

    public void u1(int n) throws IOException
    {
      dout.writeByte(n);
    }

    public void u2(int n) throws IOException
    {
      dout.writeShort(n);
    }
    
    public void u4(int n) throws IOException
    {
      dout.writeInt(n);
    }
    
    /**
     * Each structure's write sends its children back through this method, so the whole tree
     * serializes to one stream in field order.
     */
    public void write(Write v) throws IOException
    {
      v.write(this);
    }

    public void write(byte[] bytes) throws IOException
    {
      dout.write(bytes);
    }
  }

  /**
   * Implemented by every structure that can serialize itself, apart from Class, which has its own
   * write and output methods without implementing this interface.
   */
  public interface Write
  {
    public abstract void write(RawOutput rout) throws IOException;
  }

  /**
   * Constant pool tags and access flag bits; the tag of each pool entry decides how Constant
   * reads, stores and writes its info.
   */
  public interface JavaConstants 
  { 
    public static final int CONSTANT_UTF8 = 1;
    public static final int CONSTANT_INTEGER = 3;
    public static final int CONSTANT_FLOAT = 4;
    public static final int CONSTANT_LONG = 5;
    public static final int CONSTANT_DOUBLE = 6;
    public static final int CONSTANT_CLASS = 7;
    public static final int CONSTANT_STRING = 8;
    public static final int CONSTANT_FIELD = 9;
    public static final int CONSTANT_METHOD = 10;
    public static final int CONSTANT_INTERFACEMETHOD = 11;
    public static final int CONSTANT_NAMEANDTYPE = 12;
    public static final int CONSTANT_METHODHANDLE = 15;
    public static final int CONSTANT_METHODTYPE = 16;
    public static final int CONSTANT_DYNAMIC = 17;
    public static final int CONSTANT_INVOKEDYNAMIC = 18;
    public static final int CONSTANT_MODULE = 19;
    public static final int CONSTANT_PACKAGE = 20;

    // access flags
    public static final int ACC_PUBLIC        = 0x0001;
    public static final int ACC_PRIVATE       = 0x0002;
    public static final int ACC_PROTECTED     = 0x0004;
    public static final int ACC_STATIC        = 0x0008;
    public static final int ACC_FINAL         = 0x0010;
    public static final int ACC_SYNCHRONIZED  = 0x0020;
    /**
     * ACC_SUPER shares bit 0x0020 with ACC_SYNCHRONIZED; which meaning applies depends on whether
     * the flags belong to a class or to a method.
     */
    public static final int ACC_SUPER         = ACC_SYNCHRONIZED;
    public static final int ACC_VOLATILE      = 0x0040;
    public static final int ACC_TRANSIENT     = 0x0080;
    public static final int ACC_NATIVE        = 0x0100;
    public static final int ACC_INTERFACE     = 0x0200;
    public static final int ACC_ABSTRACT      = 0x0400;

    // member access masks
    public static final int M_PUBLIC        = 0x0001;
    public static final int M_PRIVATE       = 0x0002;
    public static final int M_PROTECTED     = 0x0004;
    public static final int M_STATIC        = 0x0008;
    public static final int M_TRANSIENT     = 0x0080;
    public static final int M_SYNCHRONIZED  = 0x0020;
    public static final int M_ABSTRACT      = 0x0400;
    public static final int M_NATIVE        = 0x0100;
    public static final int M_FINAL         = 0x0010;
    public static final int M_VOLATILE      = 0x0040;

    // class access masks
    public static final int M_INTERFACE     = 0x0200;
    public static final int M_SUPER         = M_SYNCHRONIZED;

    // meta tags.
    public static final int M_ANONYMOUS     = 0x00010000;
    public static final int M_LOCAL         = 0x00020000;
    public static final int M_DEPRECATED    = 0x00040000;
    public static final int M_SYNTHETIC     = 0x00080000;
    public static final int M_INLINEABLE    = 0x00100000;

    // access masks
    public static final int MM_CLASS        = 0x00000631;
    public static final int MM_MEMBER       = 0x0000001f;
    public static final int MM_FIELD        = 0x000000df;
    public static final int MM_METHOD       = 0x0000053f;
    public static final int MM_INNERCLASS   = 0x0003063f;
  }

  /**
   * One pool entry. The Java type of info depends on tag: String for UTF8; boxed Integer, Float,
   * Long or Double for numeric constants; Integer for the single-index kinds; and Pair for the
   * two-part kinds. Because write casts info by tag, an info of another type throws
   * ClassCastException on write.
   */
  public static class Constant implements JavaConstants, Fmt, Write, Cloneable
  {
    public int tag;
    public Object info;
    public Constant() {}
    public Constant(RawInput rin) throws IOException, ToolException
    {
      tag = rin.u1();
      DataInputStream in = rin.din;
      switch (tag)
      {
        case CONSTANT_UTF8:
          // readUTF consumes a u2 byte length followed by modified UTF-8, the same layout that
          // writeUTF produces in write.
          info = in.readUTF();
          break;
        case CONSTANT_INTEGER:
          info = new Integer(in.readInt());
          break;
        case CONSTANT_FLOAT:
          info = new Float(in.readFloat());
          break;
        case CONSTANT_LONG:
          info = new Long(in.readLong());
          break;
        case CONSTANT_DOUBLE:
          info = new Double(in.readDouble());
          break;
        case CONSTANT_CLASS: 
        case CONSTANT_STRING:
        case CONSTANT_METHODTYPE:
        case CONSTANT_MODULE:
        case CONSTANT_PACKAGE:
          info = new Integer(rin.u2());
          break;
        case CONSTANT_METHODHANDLE:
          // The reference kind is a u1; it is kept as the pair's first.
          info = new Pair(rin.u1(), rin.u2());
          break;
        case CONSTANT_FIELD:
        case CONSTANT_METHOD:
        case CONSTANT_INTERFACEMETHOD:
        case CONSTANT_NAMEANDTYPE:
        case CONSTANT_DYNAMIC:
        case CONSTANT_INVOKEDYNAMIC:
          {
            int first = rin.u2();
            int second = rin.u2();
            info = new Pair(first, second);
          }
          break;
        default:
          // The width of an entry with an unknown tag is not known, so the next entry could not be
          // located; parsing stops here instead.
          throw new ToolException("unrecognized tag "+tag+" in "+rin);
      }
    }
    
    /**
     * The copy is shallow and shares the info object, so a Pair changed through the copy also
     * changes the original; sharing boxed numbers and Strings has no effect because they are
     * immutable.
     */
    public Object clone() throws CloneNotSupportedException
    {
      return super.clone();
    }

    /**
     * Gives the number of pool slots a tag occupies: 2 for long and double and 1 for every other
     * tag, unknown ones included. The Class constructor uses it to step the pool index.
     */
    public static int constantTypeSize(int tag)
    {
      int result = 1;
      switch(tag)
      {
        case CONSTANT_LONG: 
        case CONSTANT_DOUBLE:
          result = 2;
          break;
        default:
          break;
      }
      return result;
    }

    public void output(String name, FmtOutput fout)
    {
      fout.out(name, toString());
    }

    // debug
    public String toString()
    {
      return "tag "+tag+" "+info;
    }

    public void write(RawOutput rout) throws IOException 
    {
      rout.u1(tag);
      switch (tag)
      {
        case CONSTANT_UTF8:
          // writeUTF throws UTFDataFormatException when the encoded string exceeds 65535 bytes.
          rout.stream().writeUTF((String)info);
          break;
        case CONSTANT_INTEGER:
          rout.stream().writeInt(((Integer)info).intValue());
          break;
        case CONSTANT_FLOAT:
          rout.stream().writeFloat(((Float)info).floatValue());
          break;
        case CONSTANT_LONG:
          rout.stream().writeLong(((Long)info).longValue());
          break;
        case CONSTANT_DOUBLE:
          rout.stream().writeDouble(((Double)info).doubleValue());
          break;
        case CONSTANT_CLASS: 
        case CONSTANT_STRING:
        case CONSTANT_METHODTYPE:
        case CONSTANT_MODULE:
        case CONSTANT_PACKAGE:
          rout.u2(((Integer)info).intValue());
          break;
        case CONSTANT_METHODHANDLE:
          // Written by hand as a u1 followed by a u2 rather than through Pair.write, which would
          // emit two u2 values and add a byte; this matches how the constructor reads it.
          rout.u1(((Pair)info).first);
          rout.u2(((Pair)info).second);
          break;
        case CONSTANT_FIELD:
        case CONSTANT_METHOD:
        case CONSTANT_INTERFACEMETHOD:
        case CONSTANT_NAMEANDTYPE:
        case CONSTANT_DYNAMIC:
        case CONSTANT_INVOKEDYNAMIC:
          ((Pair)info).write(rout);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Two pool indices, written as consecutive u2 values.
   */
  public static class Pair implements Fmt, Write
  {
    public int first;
    public int second;
    public Pair() {}
    public Pair(int first, int second)
    {
      this.first = first;
      this.second = second;
    }

    public void output(String name, FmtOutput fout)
    {
      fout.out(name, toString());
    }

    // debug
    public String toString()
    {
      return "["+first+","+second+"]";
    }

    public void write(RawOutput rout) throws IOException
    {
      rout.u2(first);
      rout.u2(second);
    }
  }

  /**
   * A field or method entry: access flags, name and descriptor pool indices, then its attributes
   * as raw blobs.
   */
  public static class Member implements Fmt, Write, Cloneable
  {
    public int accessFlags;
    public int nameIndex;
    public int descriptorIndex;
    public int attributeCount;
    public Attribute[] attributes;
    public Member() {}
    public Member(RawInput rin) throws IOException, ToolException
    {
      accessFlags = rin.u2();
      nameIndex = rin.u2();
      descriptorIndex = rin.u2();
      attributeCount = rin.u2();
      // attributeCount and attributes.length start out equal. write and output loop over the count
      // while clone uses the array length, so any edit to attributes must update both.
      attributes = new Attribute[attributeCount];
      for (int x = 0; x < attributeCount; x++)
      {
        attributes[x] = new Attribute(rin);
      }
    }
    
    /**
     * The copy holds new Attribute objects, but Attribute.clone is shallow, so each data array is
     * still shared with the original.
     */
    public Object clone() throws CloneNotSupportedException
    {
      Member copy = (Member)super.clone();
      copy.attributes = new Attribute[attributes.length];
      for (int x = 0; x < attributes.length; x++)
        copy.attributes[x] = (Attribute)attributes[x].clone();
      return copy;
    }

    public void output(String name, FmtOutput fout)
    {
      fout.out(name,"");
      fout.push();
      fout.outHex("accessFlags", accessFlags);
      fout.out("name", nameIndex);
      fout.out("descriptor", descriptorIndex);
      fout.out("attribute count", attributeCount);
      for (int x = 0; x < attributeCount; x++)
      {
        fout.out("attribute "+x, attributes[x]);
      }
      fout.pop();
    }

    public void write(RawOutput rout) throws IOException
    {
      rout.u2(accessFlags);
      rout.u2(nameIndex);
      rout.u2(descriptorIndex);
      rout.u2(attributeCount);
      for (int x = 0; x < attributeCount; x++)
      {
        rout.write(attributes[x]);
      }
    }
  }

  /**
   * Keeps any attribute undecoded as a name index, a declared length and that many raw bytes.
   * write emits length and data separately, so after data is replaced, length must be set to
   * data.length, or every later structure in the output is misframed.
   */
  public static class Attribute implements Fmt, Write, Cloneable
  {
    public int nameIndex;
    public int length;
    public byte[] data;
    public Attribute() {}
    
    public Attribute(RawInput rin) throws ToolException, IOException
    {
      nameIndex = rin.u2();
      length = rin.u4();
      data = rin.bytes(length);
    }

    public Object clone() throws CloneNotSupportedException
    {
      return super.clone();
    }
    

    public void output(String name, FmtOutput fout)
    {
      fout.out(name,"");
      fout.push();
      fout.out("name", nameIndex);
      fout.out("length", length);
      fout.out("data", data);
      fout.pop();
    }

    public void write(RawOutput rout) throws IOException
    {
      rout.u2(nameIndex);
      rout.u4(length);
      rout.write(data);
    }
  }

  /**
   * Decoded body of a Code attribute; Class and Member keep such attributes as raw Attribute
   * bytes, and one can be decoded by wrapping its data in RawInput(byte[]).
   */
  public static class Code implements Fmt, Write, Cloneable
  {
    int maxStack;
    int maxLocals;
    int codeLength;
    byte[] code;
    int exceptionTableLength;
    ExceptionTableEntry[] exceptionTable;
    int attributeCount;
    Attribute[] attributes;
    public Code() {}
    
    public Code(RawInput rin) throws IOException, ToolException
    {
      maxStack = rin.u2();
      maxLocals = rin.u2();
      // codeLength matches code.length and exceptionTableLength matches exceptionTable.length only
      // as read; the same count-and-array rule as in Member applies when editing.
      codeLength = rin.u4();
      code = rin.bytes(codeLength);
      exceptionTableLength = rin.u2();
      exceptionTable = new ExceptionTableEntry[exceptionTableLength];
      for (int x = 0; x < exceptionTableLength; x++)
      {
        exceptionTable[x] = new ExceptionTableEntry(rin);
      }
      attributeCount = rin.u2();
      attributes = new Attribute[attributeCount];
      for (int x = 0; x < attributeCount; x++)
      {
        attributes[x] = new Attribute(rin);
      }
    }
    
    /**
     * Copies the exception table and attribute arrays entry by entry, while the code byte array
     * stays shared with the original.
     */
    public Object clone() throws CloneNotSupportedException
    {
      Code copy = (Code)super.clone();
      copy.exceptionTable = new ExceptionTableEntry[exceptionTable.length];
      for (int x = 0; x < exceptionTable.length; x++)
        copy.exceptionTable[x] = 
            (ExceptionTableEntry)exceptionTable[x].clone();
      copy.attributes = new Attribute[attributes.length];
      for (int x = 0; x < attributes.length; x++)
        copy.attributes[x] = (Attribute)attributes[x].clone();
      return copy;
    }

    public void output(String name, FmtOutput fout)
    {
      fout.out(name);
      fout.push();
      fout.out("max Stack", maxStack);
      fout.out("max Locals", maxLocals);
      fout.out("code Length", codeLength);
      fout.out("codebytes", code);
      fout.out("attribute count", attributeCount);
      for (int x = 0; x < attributeCount; x++)
      {
        fout.out("attribute "+x, attributes[x]);
      }
      fout.pop();
    }

    /**
     * Writes fields with the same widths and in the same order the constructor reads them, so an
     * unchanged Code writes back the bytes it was parsed from.
     */
    public void write(RawOutput rout) throws IOException
    {
      rout.u2(maxStack);
      rout.u2(maxLocals);
      rout.u4(codeLength);
      rout.write(code);
      rout.u2(exceptionTableLength);
      for (int x = 0; x < exceptionTableLength; x++)
      {
        rout.write(exceptionTable[x]);
      }
      rout.u2(attributeCount);
      for (int x = 0; x < attributeCount; x++)
      {
        rout.write(attributes[x]);
      }
    }
  }

  /**
   * Four u2 values: start, end and handler offsets into the code bytes, and a catch type pool
   * index.
   */
  public static class ExceptionTableEntry implements Fmt, Write, Cloneable
  {
    public int startPc;
    public int endPc;
    public int handlerPc;
    public int catchType;
    public ExceptionTableEntry() {}
    
    public ExceptionTableEntry(RawInput rin) throws IOException
    {
      startPc = rin.u2();
      endPc = rin.u2();
      handlerPc = rin.u2();
      catchType = rin.u2();
    }
    
    public Object clone() throws CloneNotSupportedException
    {
      return super.clone();
    }

    /**
     * Prints at the caller's current indent without a push, so the entry's fields appear at the
     * same level as its label.
     */
    public void output(String name, FmtOutput fout)
    {
      fout.out(name);
      fout.out("start PC", startPc);
      fout.out("end PC", endPc);
      fout.out("handler PC", handlerPc);
      fout.out("catch type", catchType);
    }

    public void write(RawOutput rout) throws IOException
    {
      rout.u2(startPc);
      rout.u2(endPc);
      rout.u2(handlerPc);
      rout.u2(catchType);
    }
  }

  /**
   * A whole class file in file order; the constructor fills the fields and write emits them again
   * in that order.
   */
  public static class Class
    implements
      Fmt,
      Cloneable
  {
    public int magic;
    public int minorVersion;
    public int majorVersion;
    public int poolCount;
    public Constant[] constantPool;
    public int accessFlags;
    public int thisClass;
    public int superClass;
    public int interfaceCount;
    public int[] interfaces;
    public int fieldCount;
    public Member[] fields;
    public int methodCount;
    public Member[] methods;
    public int attributeCount;
    public Attribute[] attributes;
    public byte[] trailing;
    public Class() {}
    
  
    public Class(DataInputStream in) throws IOException, ToolException
    {
      this(new RawInput(in));
    }
    public Class(InputStream in) throws IOException, ToolException
    {
      this(new RawInput(in));
    }
    
    public Class(RawInput rin) throws IOException, ToolException
    {
       magic = rin.u4();
       minorVersion = rin.u2();
       majorVersion = rin.u2();
       poolCount = rin.u2();
       // Index 0 is never read or written, and the loop starts at 1. The step reads the tag of the
       // entry just parsed: with poolCount 5 and a long at index 1, x goes from 1 to 3, leaving
       // slot 2 null, and write and output skip null slots, so such gaps produce no bytes.
       constantPool = new Constant[poolCount];
       // long and double constants take up two pool slots
       for (int x = 1; x < poolCount; 
          x += Constant.constantTypeSize(constantPool[x].tag))
       {
         try
         {
           constantPool[x] = new Constant(rin);
         }
         catch (IOException ex)
         {
           // An IOException from a constant, end of input included, becomes a ToolException
           // carrying the index; a ToolException for an unknown tag passes out unchanged.
           throw new ToolException("bad constant at index "+x+
                ": "+ex.getMessage());
         }
       }
       accessFlags = rin.u2();
       thisClass = rin.u2();
       superClass = rin.u2();
       interfaceCount = rin.u2();
       interfaces = new int[interfaceCount];
       for (int x = 0; x < interfaceCount; x++)
       {
         interfaces[x] = rin.u2();
       }
       fieldCount = rin.u2();
       fields = new Member[fieldCount];
       for (int x = 0; x < fieldCount; x++)
       {
         fields[x] = new Member(rin);
       }
       methodCount = rin.u2();
       methods = new Member[methodCount];
       for (int x = 0; x < methodCount; x++)
       {
         methods[x] = new Member(rin);
       }
       attributeCount = rin.u2();
       attributes = new Attribute[attributeCount];
       for (int x = 0; x < attributeCount; x++)
       {
         attributes[x] = new Attribute(rin);
       }
       // Bytes after the class attributes are kept in trailing, which write and output do not
       // emit; available() gives the remaining count for file and byte-array streams, but for
       // other streams it may report fewer.
       int remaining = rin.din.available();
       trailing = null;
       if (remaining > 0)
        trailing = rin.bytes(rin.din.available());
    }
    
    /**
     * Serializes through write into memory. If write throws anyway, for example
     * UTFDataFormatException for an oversize UTF8 constant, the bytes written before that point
     * are returned.
     */
    public byte[] classfile()
    {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);
      try
      {
        output(dout);
      }
      catch (IOException e)
      {
      }
      return bout.toByteArray();
    }

    /**
     * Copies every array and nested structure and keeps null pool slots null; Constant info
     * objects, attribute data and code bytes stay shared, as described in those classes.
     */
    public Object clone() throws CloneNotSupportedException
    {
      Class copy = (Class)super.clone();
      copy.constantPool = new Constant[constantPool.length];
      for (int x = 0; x < constantPool.length; x++)
        if (constantPool[x] != null)
          copy.constantPool[x] = (Constant)constantPool[x].clone();
      copy.interfaces = interfaces.clone();
      copy.fields = new Member[fields.length];
      for (int x = 0; x < fields.length; x++)
        copy.fields[x] = (Member)fields[x].clone();
      copy.methods = new Member[methods.length];
      for (int x = 0; x < methods.length; x++)
        copy.methods[x] = (Member)methods[x].clone();
      copy.attributes = new Attribute[attributes.length];
      for (int x = 0; x < attributes.length; x++)
        copy.attributes[x] = (Attribute)attributes[x].clone();
      return copy;
    }

    /**
     * Wraps clone for callers that should not handle the checked exception; since Class implements
     * Cloneable the catch is not expected to run, and if it does it becomes a ToolError.
     */
    Class copy()
    {
      try
      {
        return (Class)clone();
      }
      catch (CloneNotSupportedException ex)
      {
        throw new ToolError("internal error", ex);
      }
    }

    public void output(DataOutputStream dout) throws IOException
    {
      RawOutput rout = new RawOutput(dout);
      write(rout);
    }

    /**
     * Entry point for printing: it starts at indent level 0 with an empty name, so the first line
     * reads "class ".
     */
    public void output(PrintStream out)
    {
      FmtOutput fout = new FmtOutput(out);
      output("", fout);
    }

    /**
     * The top level does no push of its own; Member and Attribute children push and pop their own
     * levels.
     */
    public void output(String name, FmtOutput fout)
    {
      fout.out("class "+name);
      fout.outHex("magic", magic);
      fout.out("minor version", minorVersion);
      fout.out("major version", majorVersion);
      fout.out("pool count", poolCount);
      for (int x = 1; x < poolCount; x++)
      {
        if (constantPool[x] != null)
        {
          fout.out("constant "+x, constantPool[x]);
        }
      }
      fout.outHex("accessFlags", accessFlags);
      fout.out("this class", thisClass);
      fout.out("super class", superClass);
      fout.out("interface count", interfaceCount);
      for (int x = 0; x < interfaceCount; x++)
      {
        fout.out("interface "+x, interfaces[x]);
      }
      fout.out("fieldCount", fieldCount);
      for (int x = 0; x < fieldCount; x++)
      {
        fout.out("field "+x, fields[x]);
      }
      fout.out("method count", methodCount);
      for (int x = 0; x < methodCount; x++)
      {
        fout.out("method "+x, methods[x]);
      }
      fout.out("attribute count", attributeCount);
      for (int x = 0; x < attributeCount; x++)
      {
        fout.out("attribute "+x, attributes[x]);
      }
    }
    
    /**
     * poolCount is written unchanged while null slots are skipped, so only the second slot of a
     * long or double may be null, or the number of entries written would no longer match
     * poolCount.
     */
    public void write(RawOutput rout) throws IOException
    {
      rout.u4(magic);
      rout.u2(minorVersion);
      rout.u2(majorVersion);
      rout.u2(poolCount);
      for (int x = 1; x < poolCount; x++)
      {
        if (constantPool[x] != null)
        {
          rout.write(constantPool[x]);
        }
      }
      rout.u2(accessFlags);
      rout.u2(thisClass);
      rout.u2(superClass);
      rout.u2(interfaceCount);
      for (int x = 0; x < interfaceCount; x++)
      {
        rout.u2(interfaces[x]);
      }
      rout.u2(fieldCount);
      for (int x = 0; x < fieldCount; x++)
      {
        rout.write(fields[x]);
      }
      rout.u2(methodCount);
      for (int x = 0; x < methodCount; x++)
      {
        rout.write(methods[x]);
      }
      rout.u2(attributeCount);
      for (int x = 0; x < attributeCount; x++)
      {
        rout.write(attributes[x]);
      }
    }
  }

  /**
   * Parses one class from in, prints its tree to pout if that is non-null, and re-serializes it to
   * bout if that is non-null; a parse or write error is printed to pout, or dropped when pout is
   * null.
   */
  public static void dump(InputStream in, PrintStream pout, OutputStream bout)
  {
    try
    { 
      DataInputStream din = new DataInputStream(in);
      Class cl;
    
      cl = new Class(din);
      if (pout != null)
        cl.output(pout);
      if (bout != null)
      {
        DataOutputStream dout = new DataOutputStream(bout);
        cl.output(dout);
        // Pushes any buffered bytes on to bout; closing the stream is left to the caller, as main
        // does.
        dout.flush();
      }
      
    }
    catch (IOException ex)
    {
      if (pout != null)
        ex.printStackTrace(pout);
    }
    catch (ToolException ex)
    {
      if (pout != null)
        ex.printStackTrace(pout);
    }
  }
  
  /**
   * argv[0] names the class file to read, and an optional argv[1] names a file that receives the
   * re-serialized bytes; the tree is always printed to standard output.
   */
  public static void main(String[] argv)
  {
    try
    {
      File inArg = new File(argv[0]);
      FileInputStream fin = new FileInputStream(inArg);
      FileOutputStream fout = null;
      try
      {
        if (argv.length > 1)
           fout = new FileOutputStream(new File(argv[1]));
        dump(fin, System.out, fout);
      }
      finally
      {
        // Closes both streams even when dump fails or the output file cannot be opened, in which
        // case fout is still null and only the input is closed.
        fin.close();
        if (fout != null)
          fout.close();
      }
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
    }
  }
}
