/*
 * Rewrites verified bytecode into faster internal forms. Field gets and puts become typed quick
 * accessors that carry precomputed field offsets, and invokevirtual becomes either a final
 * callee's three-byte inlining or a quick call by method-table slot. optimize first registers the
 * class being verified, then walks its ops and resolves each member reference through getMember.
 * getMember finds the referenced type's BCOClass in classHash or builds it with lookupBCO, and
 * failures are cached too. Building a BCOClass builds its superclass first, so field offsets and
 * method-table slots accumulate down the hierarchy. Methods are inlined when a valid class is
 * interned.
 */
package oracle.aurora.vm;

import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.aurora.classverifier.OpData;
import oracle.aurora.classverifier.Verifier;
import oracle.aurora.classverifier.VerifierClass;
import oracle.aurora.classverifier.VerifierCode;
import oracle.aurora.classverifier.VerifierException;
import oracle.aurora.compiler.Db;
import oracle.aurora.compiler.ExternalEntity;
import oracle.aurora.compiler.FinderFactory;
import oracle.aurora.compiler.QName;
import oracle.aurora.util.classfile.Dig;

import sun.tools.java.Identifier;
import sun.tools.java.RuntimeConstants;
import sun.tools.java.Type;

/**
 * The opc_ and joe_bc_ opcode constants used unqualified below come through the two implemented
 * interfaces.
 */
public class ByteCodeOptimizer implements RuntimeConstants, ByteCodes
{
  /*
   *               Constructors
   *               ------------
   */

public ByteCodeOptimizer (Verifier verifier)
  {
    // The verifier supplies the class finder and the VerifierClass objects that lookupBCO needs.
    this.verifier = verifier;
  }

  /*
   *               State
   *               -----
   */

Hashtable classHash = new Hashtable();
Verifier verifier;

  /*
   *               Static state
   *               ------------
   */

private static Hashtable sizeHash = new Hashtable();

/**
 * Read by inliningEnabled and switched by setInliningEnabled; while it is false, every
 * BCOMethod.inline call only marks the method as not inlinable.
 */
static boolean enableInlining = false;

/**
 * Fallback layout for every type missing from sizeHash, such as class and array types: type code 8
 * with the reference accessors.
 */
private static FieldSizes classSizes =
  new FieldSizes(8, joe_bc_getfield_ref, joe_bc_putfield_ref);

/**
 * A single never-valid BCOClass that is cached under each type that failed, so later lookups throw
 * at once instead of searching again.
 */
private static BCOClass invalidBCO;

static
{
  // Type codes 0 to 7 go to SizeConstants. Boolean and byte share the one-byte accessors, char
  // gets an unsigned two-byte get, float shares int's four-byte pair, and double shares long's
  // eight-byte pair.
  sizeHash.put(Type.tBoolean, new FieldSizes(0, joe_bc_getfield1, joe_bc_putfield1));
  sizeHash.put(Type.tByte, new FieldSizes(1, joe_bc_getfield1, joe_bc_putfield1));
  sizeHash.put(Type.tChar, new FieldSizes(2, joe_bc_getfieldu2, joe_bc_putfield2));
  sizeHash.put(Type.tShort, new FieldSizes(3, joe_bc_getfield2, joe_bc_putfield2));
  sizeHash.put(Type.tInt, new FieldSizes(4, joe_bc_getfield4, joe_bc_putfield4));
  sizeHash.put(Type.tLong, new FieldSizes(5, joe_bc_getfield8, joe_bc_putfield8));
  sizeHash.put(Type.tFloat, new FieldSizes(6, joe_bc_getfield4, joe_bc_putfield4));
  sizeHash.put(Type.tDouble, new FieldSizes(7, joe_bc_getfield8, joe_bc_putfield8));
  // The no-argument constructor leaves validp false, which is what makes this instance invalid.
  invalidBCO = new BCOClass();
}

  /*
   *               Static methods
   *               --------------
   */

static FieldSizes getFieldSizesFor (Type t)
{
    // For example, Type.tInt yields the code-4 entry, while any class type misses the table and
    // gets classSizes.
    FieldSizes result = (FieldSizes) sizeHash.get(t);
    return (result != null) ? result : classSizes;
}

  /*
   *               Public methods for packages
   *               ---------------------------
   */

BCOMember getMember (VerifierCode vcode,
                     VerifierClass myClass,
                     OpData op,
                     boolean wantStatic)
{
  // Pull a member out of the bytecodes
  int index = op.getIndex();
  // The op's index names a member reference in the constant pool; getFirst gives the class entry
  // that is used to find the owning type.
  Dig.ConstantPool cpool = vcode.getPool();
  int classIndex = cpool.getFirst(index);
  Type t = cpool.getClassType(classIndex);
  BCOMember result = null;

  // lookupBCO throws when a class is unloadable or invalid. This catch turns every failure into a
  // null result, so callers leave the op as it is.
  try
    {
      // Look up class structure
      BCOClass mClass = lookupBCO(t, myClass);
      String memberName = cpool.getNameOfRef(index);
      String signature = cpool.getDescriptorOfRef(index);
      // BCOMemberKey compares types by identity, so a match depends on tType returning the same
      // Type object that buildMember stored for that descriptor.
      Type mType = Type.tType(signature);

      // See if there is such a member in the class
      BCOMemberKey key = new BCOMemberKey(memberName, mType);
      // members holds only what mClass itself declares, so a reference to an inherited member
      // yields null here.
      BCOMember declMember = (BCOMember) mClass.getMembers().get(key);

      // A static member asked for as an instance member, or the reverse, is treated as not found.
      if (declMember != null && declMember.isStatic() == wantStatic)
	result = declMember;
    }
  catch (Throwable ex)
    {
      Db.output("Exception in getMember");
      ex.printStackTrace();
    }
  return result;
}

static boolean inliningEnabled ()
{
  return enableInlining;
}

  /*
   *               Private methods
   *               ---------------
   */

private BCOClass internBCO (Type t, VerifierClass vc, BCOClass bco)
{
  // The entry is cached before inlining, because inlining resolves field references through
  // getMember. That way a lookup of this same class hits the cache instead of rebuilding it.
  // Invalid instances are cached as well.
  classHash.put(t, bco);
  if (bco.isValid())
    bco.inlineMethods(this, vc);
  return bco;
}

private BCOClass lookupBCO (Type t, VerifierClass myClass)
  throws VerifierException
{
  // On a cache hit, a class that is marked invalid fails at once.
  BCOClass result = (BCOClass) classHash.get(t);

  if (result != null)
    {
      if (!result.isValid())
	throw new VerifierException("Class is invalid");
      return result;
    }
  try
    {
      FinderFactory finderFactory = verifier.getCompilerFinderFactory();
      ExternalEntity source = myClass.getSource();
      String sig = t.getTypeSignature();
      // A class signature such as "Ljava/lang/String;" loses its leading L and trailing semicolon
      // and becomes "java/lang/String".
      String className = sig.substring(1, sig.length() - 1);
      ExternalEntity newloc = finderFactory.finder(source).find(
			   new QName(className));

      // Only an entity of kind CLASS is digested; any other result falls through to the final
      // return.
      if (newloc != null && newloc.isKind(ExternalEntity.CLASS))
	{
	  VerifierClass vc = verifier.verifierClass(newloc);
	  Dig.Class bc = vc.getDigClass();
	  // The BCOClass constructor may call lookupBCO again for the superclass, so lookups recurse
	  // up the hierarchy.
	  result = internBCO(t, vc, new BCOClass(this, myClass, vc, bc,
						 newloc));
	  // This throw is caught by the handler below, which replaces the cached entry with
	  // invalidBCO.
	  if (!result.isValid())
	    throw new VerifierException("can't construct valid class");
	  return result;
	}
    }
  catch (Throwable e)
    {
      // Any failure, including a finder exception or an invalid superclass, caches invalidBCO, so
      // later lookups of t throw without a search.
      classHash.put(t, invalidBCO);
      throw new VerifierException("can't find valid class");
    }
  // Reached when nothing was found or the entity is not a class. Nothing is cached, so the next
  // lookup searches again.
  return result;
}

/**
 * Used by optimize for the class being verified: its Dig.Class is already known, and a nonzero
 * verificationStatus marks it invalid.
 */
private BCOClass lookupBCO (Type t, VerifierClass myClass,
			    Dig.Class bc, int verificationStatus)
throws VerifierException
{
  BCOClass result = (BCOClass) classHash.get(t);

  if (result != null)
    {
      // An entry that already exists, for example one built as another class's superclass, is
      // marked invalid in place. Every BCOClass that holds it as superBCO therefore sees the same
      // flag.
      if (verificationStatus != 0)
	result.setInvalid();
    }
  else
    {
      // A failed verification caches the shared invalidBCO without building anything.
      result = (verificationStatus != 0 ? invalidBCO :
		new BCOClass(this, myClass, myClass, bc, myClass.getSource()));
      // Only a class that built successfully is interned and has its methods inlined; a failed
      // build is discarded in favour of invalidBCO.
      if (result.isValid())
	internBCO(t, myClass, result);
      else
	classHash.put(t, invalidBCO);
    }
  // The throw reaches optimize's catch, so no op in an invalid class is rewritten.
  if (!result.isValid())
    throw new VerifierException("Class is invalid");
  return result;
}

public void optimize (VerifierCode vcode, VerifierClass myClass,
		      int verificationStatus)
{
  // Any exception ends the pass silently, and ops replaced before it stay replaced. The loop tests
  // op.getNext(), so the last op in the list is not examined.
  try
    {
      Dig.Class bc = myClass.getDigClass();

      // Register this class's structure before scanning its ops.
      lookupBCO(bc.getType(), myClass, bc, verificationStatus);

      // First pass through ops.
      for (OpData op = vcode.first(); op.getNext() != null; op = op.getNext())
	{
	  int opcode = op.getOpcode();

	  switch (opcode)
	    {
	    case opc_getfield:
	    case opc_putfield:
	      optimizeFieldAccess(vcode, myClass, op,
				  opcode == opc_getfield);
	      break;
	    case opc_invokevirtual:
	      optimizeInvokeVirtual(vcode, myClass, op);
	      break;
	    default:
	      break;
	    }
	}
    }
  catch (Throwable e)
    {
    }
}

/**
 * Only instance fields are looked up, since wantStatic is false, and static fields have no entry
 * in members.
 */
void optimizeFieldAccess (VerifierCode vcode, VerifierClass myClass,
			  OpData op, boolean isGet)
{
  BCOField field = (BCOField) getMember(vcode, myClass, op, false);

  if (field != null)
    {
      // quickAccessor gives three bytes, or null when the offsets do not fit.
      byte[] newBytes = field.quickAccessor(isGet);

      if (newBytes != null)
	{
	  Type fType = field.getType();
	  getFieldSizesFor(fType);

	  // A getfield or putfield is three bytes long, an opcode and a two-byte index, so the
	  // three-byte accessor replaces it exactly.
	  vcode.replace(op, newBytes);
	}
    }
  return;
}

/**
 * wantStatic is false here too, so a match on a static method is ignored.
 */
void optimizeInvokeVirtual (VerifierCode vcode, VerifierClass myClass,
			    OpData op)
{
  BCOMethod method = (BCOMethod) getMember(vcode, myClass, op, false);

  if (method != null)
    {
      // Final methods can be inlined directly.
      if (method.isFinal() || method.getDeclaringClass().isFinal())
	{
	  // inlining is non-null only if BCOMethod.inline succeeded.
	  byte[] newBytes = method.getInlining();

	  if (newBytes != null)
	    {
	      vcode.replace(op, newBytes);
	      return;
	    }
	}
      // Use vtable offset instead of constant pool offset.
      // Only done when offset and arg count each fit in a byte.
      int m_off = method.getTableOffset(true);
      // Counted in words. For example, (IJ)V has two arguments, the long adds one word to give 3,
      // and the receiver makes 4.
      int n_args = method.getArgCount() + 1; // plus the receiver

      if (m_off <= 0xff && n_args <= 0xff)
	{
	  // invokevirtual is three bytes long, so the buffer holds the quick opcode, the slot byte and
	  // the argument-word byte.
	  byte[] newBytes = new byte[op.getLength()];

	  newBytes[0] = (byte) joe_bc_invokevirtualq;
	  newBytes[1] = (byte) m_off;
	  newBytes[2] = (byte) n_args;
	  vcode.replace(op, newBytes);
	}
    }
}

/**
 * Returns the previous setting, so a caller can restore it.
 */
static boolean setInliningEnabled (boolean setting)
{
  boolean old = enableInlining;

  enableInlining = setting;
  return old;
}

  /*
   *               Static classes
   *               --------------
   */

private static class FieldSizes
{
  /**
   * Instance size and alignment under the two layouts, shared and transient, taken from
   * SizeConstants by type code. The get and put opcodes pick the quick accessor.
   */
  short sharedSize;
  short transSize;
  short sharedAlign;
  short transAlign;
  byte getByteCode;
  byte putByteCode;

  FieldSizes (int tc, int getByteCode, int putByteCode)
    {
      sharedSize = SizeConstants.typeCodeSize(tc, true);
      transSize = SizeConstants.typeCodeSize(tc, false);
      sharedAlign = SizeConstants.typeCodeAlign(tc, true);
      transAlign = SizeConstants.typeCodeAlign(tc, false);
      this.getByteCode = (byte) getByteCode;
      this.putByteCode = (byte) putByteCode;
    }
}

/**
 * Layout of one class: instance field offsets under both layouts, the member table keyed by
 * BCOMemberKey, and the method table with its slots. Its package and schema decide package-private
 * overriding.
 */
private static class BCOClass
{
  BCOClass superBCO;		// Superclass structure
  boolean validp;		// True if we successfully digested class
  /**
   * Both offsets start at the superclass's final values, or at the SizeConstants object offsets
   * for a root class, and advance past each instance field. After construction they mark the end
   * of this class's fields.
   */
  int sharedOffset;		// Size of BCOClass object
  int transientOffset;		// Size of BCOClass object
  Hashtable members;		// BCOField for fields, BCOMethod for methods
  BCOMethodTable methodTable;	// Actual method table (in order).
  /**
   * Class modifiers from Dig.Class; isFinal reads them.
   */
  int modifiers;
  /**
   * The string is interned, so samePackage can compare it with ==.
   */
  String ourPackage;
  Object schema;

  /**
   * Builds the shared invalid marker; all other fields stay null or zero.
   */
  BCOClass ()
    {
      validp = false;
    }

  /**
   * Receives the outer optimizer because this static nested class must call its lookupBCO for the
   * superclass.
   */
  BCOClass (ByteCodeOptimizer outer,
	    VerifierClass myClass,
	    VerifierClass vc,
	    Dig.Class bc,
	    ExternalEntity source)
    {
      try
	{
	  // Take class offset from superclass, if any
	  modifiers = bc.getModifiers();

	  // A null superclass marks a root class, which starts from an empty method table and the base
	  // object offsets.
	  String superDecl = bc.getSuperClass();
	  // For example, "java/lang/String" becomes "java.lang.String" with package "java.lang". A
	  // name with no dot gets the package "".
	  String name = source.getQualifiedName().getName().replace('/', '.');
	  int ix = name.lastIndexOf('.');

	  ourPackage = ((ix > 0 ? name.substring(0, ix) : "")).intern();
	  schema = source.getPackageDomain();
	  if (superDecl == null)
	    {
	      superBCO = null;
	      methodTable = new BCOMethodTable();
	      sharedOffset = SizeConstants.sharedObjectOffset;
	      transientOffset = SizeConstants.transientObjectOffset;
	    }
	  else
	    {
	      Type superType =
		Type.tClass(Identifier.lookup(superDecl));
	      
	      // The superclass is built first, or taken from the cache. An invalid one throws here,
	      // and the catch below leaves this class invalid.
	      superBCO = outer.lookupBCO(superType, vc);
	      // Inherited methods keep their slot numbers; only the entries of private methods are
	      // cleared.
	      methodTable = superBCO.getMethodTable().copyForSubclass();
	      sharedOffset = superBCO.sharedOffset;
	      transientOffset = superBCO.transientOffset;
	    }

	  // Build type-based fields and methods tables and method table.
	  members = buildMembers(vc, bc, source);
	  // Reached only if every step above completed.
	  validp = true;
        } catch (Throwable ex)
	    {
	      // Any failure leaves validp false, and callers test isValid before using the object.
	      Db.output("Exception in BCOClass constructor");
	      ex.printStackTrace();
	      validp = false;
	    }
    }

  /**
   * Adds one field or method to memtab. Virtual method keys go to methvec, and each instance field
   * advances this class's running offsets.
   */
  private void buildMember (Dig.Member member, Hashtable memtab, Vector methvec,
	                    VerifierClass vc, Dig.Class bc,
	                    ExternalEntity source)
    {
      // member has the static type Dig.Member, so this test fails only for null, and a null entry
      // is skipped.
      if (member instanceof Dig.Member)
	{
	  String name = member.getName().toString();
	  Type fType = member.getType();
	  int modifiers = member.getModifiers();
	  BCOMemberKey mkey = new BCOMemberKey(name, fType);
	  VerifierCode attvc = null;

	  if (member.isMethod())
	    {
	      // The class initializer never gets a VerifierCode, so it is never inlined.
	      if (!name.equals("<clinit>"))
		{
		  Dig.Attribute attc = member.getAttributes().get("Code");

		  // A method without a Code attribute, such as an abstract or native one, keeps a null
		  // attvc and cannot be inlined.
		  if (attc != null)
		    attvc = new VerifierCode(member, vc, attc, bc, source);
		}
	      // Make a methodinfo entry for this method.
	      BCOMethod meth =
		new BCOMethod(this, fType, name, modifiers, attvc);

	      // Keys combine name and type, so overloads are separate entries.
	      memtab.put(mkey, meth);

	      // Only non-static, non-constructor methods get vtable slots.
	      if (!name.equals("<init>") && !meth.isStatic())
		methvec.addElement(mkey);
	    }
	  else if (!member.isStatic())
	    {
	      // Pick up primitive field sizes (counting shared/transient)
	      FieldSizes fsizes = getFieldSizesFor(fType);
	      // Static fields fall outside this branch and get no entry at all.
	      short sharedSize = fsizes.sharedSize;
	      short transSize = fsizes.transSize;
	      short sharedAlign = fsizes.sharedAlign;
	      short transAlign = fsizes.transAlign;
	      // The offset is rounded up to the next multiple of the alignment. For example, offset 13
	      // with alignment 4 has an overage of 1, gains 3, and the field lands at 16.
	      short sharedOverage = (short)(sharedOffset % sharedAlign);
	      short transOverage = (short)(transientOffset % transAlign);

	      sharedOffset += (sharedOverage != 0 ? sharedAlign - sharedOverage : 0);
	      transientOffset += (transOverage != 0 ? transAlign - transOverage : 0);

	      // The field records the aligned offsets before they are advanced by its size; with a
	      // size of 4 the next field starts searching from 20.
	      memtab.put(mkey, new BCOField(this, fType, name, modifiers,
					    sharedOffset, transientOffset));
	      sharedOffset += sharedSize;
	      transientOffset += transSize;
	    }
	}
    }

  /**
   * Fields are handled first, in class-file order, so offsets follow declaration order. Methods
   * are handled next, and their order decides the slots of new methods.
   */
  private Hashtable buildMembers (VerifierClass vc, Dig.Class bc,
				  ExternalEntity source)
    {
      Hashtable memtab = new Hashtable();
      Vector methvec = new Vector();

      // Process the fields in the class and build field table.
      Dig.Fields fields = bc.getFields();

      for (int xField = 0; xField < fields.count(); xField++)
	buildMember(fields.get(xField), memtab, methvec, vc, bc, source);

      // Process the methods of the class and build method table.
      Dig.Methods methods = bc.getMethods();

      for (int xMethod = 0; xMethod < methods.count(); xMethod++)
	buildMember(methods.get(xMethod), memtab, methvec, vc, bc, source);

      // Finalize method table.
      methodTable.fillInMethods(memtab, methvec, superBCO);
      return memtab;
    }

  public Hashtable getMembers ()
    {
      return members;
    }

  public BCOMethodTable getMethodTable ()
    {
      return methodTable;
    }

  public String getPackage ()
    {
      return ourPackage;
    }

  public Object getSchema ()
    {
      return schema;
    }

  public int getSharedOffset ()
    {
      return sharedOffset;
    }

  public BCOClass getSuperBCO ()
    {
      return superBCO;
    }

  public int getTransientOffset ()
    {
      return transientOffset;
    }

  /**
   * Each method is tried in Hashtable order. Inlining reads only the method's own code, so the
   * order between methods does not matter.
   */
  public void inlineMethods (ByteCodeOptimizer outer, VerifierClass vc)
    {
      Enumeration elements = members.elements();

      while (elements.hasMoreElements())
	{
	  BCOMember el = (BCOMember) elements.nextElement();

	  if (el instanceof BCOMethod)
	    ((BCOMethod) el).inline(outer, vc);
	}
    }

  public boolean isFinal ()
    {
      return (modifiers & Modifier.FINAL) != 0;
    }

  public boolean isValid ()
    {
      return validp;
    }

  /**
   * Both tests are identity checks: the interned package names, and the schema objects from the
   * sources.
   */
  public boolean samePackage (BCOClass other)
    {
      return ourPackage == other.getPackage() && schema == other.getSchema();
    }

  /**
   * lookupBCO calls this when a later verification of an already cached class reports failure.
   */
  public void setInvalid ()
    {
      validp = false;
    }
}

/**
 * Data shared by fields and methods. The is methods test bits of modifiers against the
 * java.lang.reflect.Modifier masks.
 */
private static class BCOMember 
{
  BCOClass bco;
  Type t;
  String name;
  int modifiers;

  BCOMember (BCOClass bco, Type t, String name, int modifiers)
    {
      this.bco = bco;
      this.t = t;
      this.name = name;
      this.modifiers = modifiers;
    }

  BCOClass getDeclaringClass ()
    {
      return bco;
    }

  String getName ()
    {
      return name;
    }

  Type getType ()
    {
      return t;
    }

public boolean isAbstract ()
    {
      return (modifiers & Modifier.ABSTRACT) != 0;
  }

  public boolean isFinal ()
    {
      return (modifiers & Modifier.FINAL) != 0;
  }

  public boolean isNative ()
    {
      return (modifiers & Modifier.NATIVE) != 0;
  }

  public boolean isPrivate ()
    {
      return (modifiers & Modifier.PRIVATE) != 0;
  }

  public boolean isProtected ()
    {
      return (modifiers & Modifier.PROTECTED) != 0;
  }

  public boolean isPublic ()
    {
      return (modifiers & Modifier.PUBLIC) != 0;
  }

  public boolean isStatic ()
    {
      return (modifiers & Modifier.STATIC) != 0;
  }

  public boolean isSynchronized ()
    {
      return (modifiers & Modifier.SYNCHRONIZED) != 0;
  }

  public boolean isTransient ()
    {
      return (modifiers & Modifier.TRANSIENT) != 0;
  }

  public boolean isVolatile ()
    {
      return (modifiers & Modifier.VOLATILE) != 0;
  }

  String prettyType ()
    {
      return t.toString();
    }
}

/**
 * The offsets are this field's aligned positions inside an instance under the shared and transient
 * layouts.
 */
private static class BCOField extends BCOMember
{
  int sharedOffset;
  int transientOffset;

  BCOField (BCOClass bco, Type t, String name, int modifiers,
	    int sharedOffset, int transientOffset)
    {
      super(bco, t, name, modifiers);
      this.sharedOffset = sharedOffset;
      this.transientOffset = transientOffset;
    }

  byte[] quickAccessor (boolean isGet)
    {
      BCOClass declClass = getDeclaringClass();
      Type fType = getType();
      FieldSizes sizes = getFieldSizesFor(fType);

      // The quick form needs both offsets to fit in an unsigned byte and the declaring class's
      // total shared size to be at most maxContigSize. For example, shared 24 and transient 16 in
      // an int field give the code-4 get opcode followed by 24 and 16.
      if (transientOffset <= 0xff && sharedOffset <= 0xff
	  && declClass.sharedOffset <= SizeConstants.maxContigSize)
	{
	// Generate some inline byte codes to point into the object
	byte[] newBytes = new byte[3];

	  newBytes[0] = isGet ? sizes.getByteCode : sizes.putByteCode;
	  newBytes[1] = (byte) sharedOffset;
	  newBytes[2] = (byte) transientOffset;
	  return newBytes;
        }
      return null;
    }
}

/**
 * A tableOffset of 0 means no slot yet, since slot 0 of every table is a null placeholder.
 * inlining becomes non-null on success, and vcode becomes null once a decision is made.
 */
private static class BCOMethod extends BCOMember
{
  int tableOffset;		// Offset of method in methodTable
  VerifierCode vcode;		// Verifier-structured code
  byte[] inlining;		// Inlining
  int argCount;			// Total words for inlining

  BCOMethod (BCOClass bco, Type t, String name, int modifiers, VerifierCode vcode)
    {
      super(bco, t, name, modifiers);
      this.vcode = vcode;
      tableOffset = 0;
      inlining = null;
      argCount = -1;
    }

  /**
   * Dropping vcode makes maybeInlining false. That stops the scan in inline and makes a later
   * inline(byte[]) store nothing.
   */
  void failInlining ()
    {
      vcode = null;
    }

  int getArgCount ()
    {
      if (argCount == -1)
	{
	  Type[] args = t.getArgumentTypes();
	  int len = args.length;

	  argCount = len;
	  for (int i = 0; i < len; i++)
	    if (args[i] == Type.tDouble || args[i] == Type.tLong)
	      argCount++;	// longs and doubles take two words
	}

      return argCount;
    }

  byte[] getInlining ()
    {
      return inlining;
    }

  /**
   * With check set, only an assigned slot from 1 to 0xffff is accepted.
   */
  int getTableOffset (boolean check)
    {
      if (check && (tableOffset == 0 || tableOffset > 0xffff))
	throw new RuntimeException("Botched method table offset lookup");
      return tableOffset;
    }

  /**
   * Decides whether this method body can become three bytes that stand in for a call. Disabled
   * inlining marks the method as failed. Methods already decided or without code are skipped, as
   * are native, abstract and synchronized ones. checkArg0 starts true only for instance methods.
   */
  public void inline (ByteCodeOptimizer bcopt, VerifierClass vc)
    {
      if (!inliningEnabled())
	{
	  failInlining();
	  return;
	}
      if (inlining != null || vcode == null
	  || isNative() || isAbstract() || isSynchronized())
	return;

      BCOInlineState state = new BCOInlineState(!isStatic(), bcopt, vc);

      // The scan stops as soon as the method is decided either way, because success sets inlining
      // and failure clears vcode. checkStack runs first so that each new run of loads starts a
      // fresh base.
      for (OpData op = vcode.first(); op.getNext() != null; op = op.getNext())
	{
	  state.checkStack();
	  inlineOpcode(op, state);
	  if (!maybeInlining())
	    break;
	}
    }

  /**
   * Records a successful inlining, unless a failInlining call earlier in the same step already
   * settled the method.
   */
  void inline (byte[] newBytes)
    {
      // A method whose inlining already failed stays without one.
      if (maybeInlining())
	inlining = newBytes;
      vcode = null;
    }

/**
 * Loads only track which locals are pushed, and pops shrink that count. Constant, arithmetic,
 * array and field ops go to doAnyOp, which requires the next op to be a return. Returns settle
 * bare bodies. As a result only a short run of loads, at most one operating op and a return can
 * succeed.
 */
public void inlineOpcode (OpData op, BCOInlineState state)
{
  int opcode = op.getOpcode();

  switch (opcode)
    {
    case opc_nop:
      break;
      // Push constants
    case opc_aconst_null:
    case opc_iconst_m1:
    case opc_iconst_0:
    case opc_iconst_1:
    case opc_iconst_2:
    case opc_iconst_3:
    case opc_iconst_4:
    case opc_iconst_5:
    case opc_bipush:
    case opc_sipush:
    case opc_fconst_0:
    case opc_fconst_1:
    case opc_fconst_2:
      // The third argument of doOp is the number of words the op consumes and the fourth the
      // number it leaves, as the section comments state; the last argument marks ops that
      // dereference an operand.
      state.doOp(this, op, 0, 1, false);
      break;
    case opc_lconst_0:
    case opc_lconst_1:
    case opc_dconst_0:
    case opc_dconst_1:
      state.doOp(this, op, 0, 2, false);
      break;
    case opc_iload:
      state.doPush(this, 1, op.getIndex());
      break;
    case opc_fload:
      state.doPush(this, 1, op.getIndex());
      break;
    case opc_aload:
      state.doPush(this, 1, op.getIndex());
      break;
    case opc_lload:
    case opc_dload:
      state.doPush(this, 2, op.getIndex());
      break;
    case opc_iload_0:
    case opc_fload_0:
    case opc_aload_0:
      state.doPush(this, 1, 0);
      break;
    case opc_iload_1:
    case opc_fload_1:
    case opc_aload_1:
      state.doPush(this, 1, 1);
      break;
    case opc_iload_2:
    case opc_fload_2:
    case opc_aload_2:
      state.doPush(this, 1, 2);
      break;
    case opc_iload_3:
    case opc_fload_3:
    case opc_aload_3:
      state.doPush(this, 1, 3);
      break;
    case opc_lload_0:
    case opc_dload_0:
      state.doPush(this, 2, 0);
      break;
    case opc_lload_1:
    case opc_dload_1:
      state.doPush(this, 2, 1);
      break;
    case opc_lload_2:
    case opc_dload_2:
      state.doPush(this, 2, 2);
      break;
    case opc_lload_3:
    case opc_dload_3:
      state.doPush(this, 2, 3);
      break;
      // Array loads
    case opc_iaload:
    case opc_faload:
    case opc_aaload:
    case opc_baload:
    case opc_caload:
      // A true flag here, as in the field accesses, clears checkArg0 when the tracked loads begin
      // at local 0.
      state.doOp(this, op, 2, 1, true);
      break;
    case opc_laload:
    case opc_daload:
      state.doOp(this, op, 2, 2, true);
      break;
      // Array stores
    case opc_iastore:
    case opc_fastore:
    case opc_aastore:
    case opc_bastore:
    case opc_castore:
    case opc_sastore:
      state.doOp(this, op, 3, 0, true);
      break;
    case opc_dastore:
      state.doOp(this, op, 4, 0, true);
      break;
    case opc_pop:
      state.doPop(this, 1);
      break;
    case opc_pop2:
      state.doPop(this, 2);
      break;
      // Two words in, one word out
    case opc_iadd:
    case opc_fadd:
    case opc_isub:
    case opc_fsub:
    case opc_imul:
    case opc_fmul:
    case opc_fdiv:
    case opc_frem:
    case opc_ishl:
    case opc_ishr:
    case opc_iushr:
    case opc_iand:
    case opc_ior:
    case opc_ixor:
    case opc_l2i:
    case opc_l2f:
    case opc_d2i:
    case opc_d2f:
    case opc_fcmpl:
    case opc_fcmpg:
      state.doOp(this, op, 2, 1, false);
      break;
      // Four words in, two words out
    case opc_ladd:
    case opc_dadd:
    case opc_lsub:
    case opc_dsub:
    case opc_lmul:
    case opc_dmul:
    case opc_ddiv:
    case opc_drem:
    case opc_land:
    case opc_lor:
    case opc_lxor:
      state.doOp(this, op, 4, 2, false);
      break;
      // One word in, one word out
    case opc_ineg:
    case opc_fneg:
    case opc_i2f:
    case opc_f2i:
    case opc_i2b:
    case opc_i2c:
    case opc_i2s:
      state.doOp(this, op, 1, 1, false);
      break;
      // Two words in, two words out
    case opc_lneg:
    case opc_dneg:
    case opc_l2d:
    case opc_d2l:
      state.doOp(this, op, 2, 2, false);
      break;
      // Long shifts
    case opc_lshl:
    case opc_lshr:
    case opc_lushr:
      state.doOp(this, op, 3, 2, false);
      break;
      // Widening conversions
    case opc_i2l:
    case opc_i2d:
    case opc_f2l:
    case opc_f2d:
      state.doOp(this, op, 1, 2, false);
      break;
      // Long/double compares
    case opc_lcmp:
    case opc_dcmpl:
    case opc_dcmpg:
      state.doOp(this, op, 4, 1, false);
      break;
    case opc_ireturn:
    case opc_freturn:
    case opc_areturn:
      state.doReturn(this, 1);
      break;
    case opc_lreturn:
    case opc_dreturn:
      state.doReturn(this, 2);
      break;
    case opc_return:
      state.doReturn(this, 0);
      break;
    case opc_getfield:
      state.doGetField(this, op);
      break;
    case opc_putfield:
      state.doPutField(this, op);
      break;
    case opc_invokevirtual:
    case opc_invokestatic:
      state.doInvoke(this, op);
      break;
    case opc_arraylength:
      state.doOp(this, op, 1, 1, true);
      break;
    default:
      // Branches and everything else are not inlined.
      failInlining();
      break;
    }
}

  /**
   * True while the method is still undecided, that is, with no bytes stored and code still
   * present.
   */
  boolean maybeInlining ()
    {
      return (inlining == null && vcode != null);
    }

  void setTableOffset (int off)
    {
      tableOffset = off;
    }
}

/**
 * Vector of BCOMethod indexed by slot. The constructor reserves slot 0 as null, so 0 can mean
 * "unassigned".
 */
private static class BCOMethodTable extends Vector
{
  BCOMethodTable ()
    {
      addElement(null);
    }

  /**
   * Vector.clone copies the slot array but shares the BCOMethod objects. Clearing private slots in
   * the copy therefore leaves the superclass table intact.
   */
  public BCOMethodTable copyForSubclass ()
    {
      BCOMethodTable cop = (BCOMethodTable) clone();

      return cop.purgePrivateMethods();
    }

  /**
   * Handles each virtual method in declaration order. An accessible matching method in an ancestor
   * gives up its slot; otherwise the method is appended. For example, a superclass table [null, f,
   * g] with a subclass overriding g and adding h becomes [null, f, g', h].
   */
  void fillInMethods (Hashtable memtab, Vector methvec, BCOClass sup)
    {
      for (int i = 0; i < methvec.size(); i++)
	{
	  BCOMemberKey mkey = (BCOMemberKey) methvec.elementAt(i);
	  BCOMethod method = (BCOMethod) memtab.get(mkey);

	  overrideMethods(mkey, method, sup);

	  int moff = method.getTableOffset(false);

	  if (moff == 0)
	    {
	      // elementCount is the next free index, so a new method takes the slot just past the end.
	      moff = elementCount;
	      method.setTableOffset(moff);
	      addElement(method);
	    }
	}
    }

  /**
   * Walks from the immediate superclass up to the root. Each ancestor that declares the same key
   * places method into that ancestor's slot. The method's offset ends as the slot of the farthest
   * matching ancestor.
   */
  private void overrideMethods (BCOMemberKey mkey,
				BCOMethod method, BCOClass sup)
    {
      if (sup == null)
	return;

      BCOClass supSup = sup.getSuperBCO();
      BCOMethod supMeth = (BCOMethod) sup.getMembers().get(mkey);

      if (supMeth != null)
	{
	  // A public or protected method is always overridden. A method with none of the three access
	  // flags is overridden only from the same package and schema, and a private one never is.
	  if (supMeth.isPublic() || supMeth.isProtected() ||
	      (!supMeth.isPrivate() && method.getDeclaringClass().samePackage(sup)))
	    {
	      int moff = supMeth.getTableOffset(true);

	      setElementAt(method, moff);
	      method.setTableOffset(moff);
	    }
	}
      // Recursion ends when the root's null superBCO is reached.
      overrideMethods(mkey, method, supSup);
    }

  /**
   * Private methods cannot be overridden, so their slots are cleared in the subclass copy. The
   * indices do not shift, and new methods go after them.
   */
  private BCOMethodTable purgePrivateMethods ()
    {
      for (int i = 0; i < this.size(); i++)
	{
	  BCOMethod meth = (BCOMethod) elementAt(i);

	  if (meth != null && meth.isPrivate())
	    setElementAt(null, i);
	}
      return this;
    }
}

/**
 * Identifies a member by name and parsed type. Names compare with equals, types by identity, and
 * hashCode combines both.
 */
private static class BCOMemberKey
{
  String name;
  Type type;

  BCOMemberKey (String name, Type type)
    {
      this.name = name;
      this.type = type;
    }

  public boolean equals (Object obj)
    {
      if (obj instanceof BCOMemberKey)
	{
	  BCOMemberKey other = (BCOMemberKey) obj;

	  return name.equals(other.name) && type == other.type;
	}
      return false;
    }

  public int hashCode ()
    {
      return name.hashCode() ^ type.hashCode();
    }
}


/**
 * Tracks one inlining attempt: the run of consecutive locals pushed so far, and whether the
 * receiver check applies.
 */
private static class BCOInlineState
{
  /**
   * stackBase is the local slot of the first load in the current run, and stackSize the number of
   * words that run has pushed.
   */
  int stackBase;		// base of stack
  int stackSize;		// size of stack

  ByteCodeOptimizer bcopt;
  VerifierClass vc;
  /**
   * Starts true for instance methods. It is cleared once a dereferencing op sees the run start at
   * local 0, and otherwise sets the top bit of the encoded return location.
   */
  boolean checkArg0;

  BCOInlineState (boolean checkArg0, ByteCodeOptimizer bcopt, VerifierClass vc)
    {
      this.checkArg0 = checkArg0;
      this.bcopt = bcopt;
      this.vc = vc;
      stackSize = 0;
      checkStack();
    }

  /*
   * Reset the stack base whenever the tracked stack is empty.
   */
  void checkStack ()
    {
      if (stackSize == 0)
	{
	  stackBase = 0;
	}
    }

  /**
   * Gives up unless the next op is a return. An op that consumes nothing must be followed by a
   * void return. firstloc is the tracked stack top minus the op's fourth argument, or 0 when that
   * argument is 0. The excess passed on is the method's argument words minus that same argument.
   */
  void doAnyOp (BCOMethod meth, OpData op, byte[] bytes, int push, int pop,
		boolean checks)
    {
      OpData nextOp = op.getNext();

      if (nextOp == null)
	meth.failInlining();
      int nextOpcode = nextOp.getOpcode();
      int retWords = returnWords(nextOpcode);

      if (retWords < 0)
	meth.failInlining();
      if (push == 0 && retWords != 0)
	meth.failInlining();
      if (checks && stackBase == 0)
        checkArg0 = false;
      // For example, a run of stackBase 1 and stackSize 2 with a fourth argument of 1 gives
      // firstloc 2.
      int firstloc = (pop == 0) ? 0 : (stackBase + stackSize - pop);
      int argCount = meth.getArgCount() + (meth.isStatic() ? 0 : 1);

      doInline(meth, op, bytes, argCount - pop, retWords, firstloc);
    }

  void doGetField (BCOMethod meth, OpData op)
    {
      BCOField field = (BCOField) bcopt.getMember(meth.vcode, vc, op, false);

      if (field == null)
	meth.failInlining();
      else
	{
	  byte[] newBytes = field.quickAccessor(true);

	  if (newBytes == null)
	    meth.failInlining();
	  else
	    doAnyOp(meth, op, newBytes, 1, 1, true);
	}
    }

  /**
   * Encodes the op together with the words the callee must drop into three bytes. The branch
   * depends on how many of the three bytes the op leaves free, and an op longer than three bytes
   * leaves the method undecided.
   */
  void doInline (BCOMethod meth,
 		 OpData op, byte[] newBytes, int excess, int retWords,
 		 int retloc)
    {
      int oplen = (op == null) ? 0 : op.getLength();

      switch (3 - oplen)
	{
	default:
	  return;
	case 0:
	  // The op fills all three bytes; nothing may be left to drop.
	  if (checkArg0 || retloc != 0 || excess != 0)
	    meth.failInlining();
	  // After a failInlining call above, this inline call stores nothing.
	  meth.inline(newBytes);
	  return;
	case 1:
	  // One byte free: pad it or pop the excess words.
	  if (checkArg0 || retloc != 0)
	    meth.failInlining();
	  switch (excess)
	    {
	    case 0:
	      newBytes[2] = 0;
	      meth.inline(newBytes);
	      break;
	    case 1:
	      newBytes[2] = (byte) opc_pop;
	      meth.inline(newBytes);
	      break;
	    case 2:
	      newBytes[2] = (byte) opc_pop2;
	      meth.inline(newBytes);
	      break;
	    default:
	      meth.failInlining();
	      break;
	    }
	  return;
	case 2:
	  // Packed drop: excess and return location share one byte.
	  if (excess > 0xf || retloc > 0x7
	      || (retWords > 1 && retloc != 0))
	    meth.failInlining();
	  // Byte 2 packs the excess in its low nibble and the return location in its high nibble. For
	  // example, retloc 2 and excess 3 give 0x23, or 0xA3 with checkArg0, since (2 - 8) << 4 sets
	  // the top bit.
	  newBytes[1] = (byte) joe_bc_invokepop;
	  newBytes[2] = (byte) (excess | ((checkArg0 ? (retloc - 8) : retloc) <<
					  4));
	  meth.inline(newBytes);
	  return;
	case 3:
	  // Wide drop.
	  if ((excess > 0xff) || retloc > 0x7f
	      || (retWords > 1 && retloc != 0))
	    meth.failInlining();
	  // The op slot is empty, so the wide drop opcode comes first, then the return location (top
	  // bit set with checkArg0) and the excess words, a byte each.
	  newBytes[0] = (byte) joe_bc_invokepop_w;
	  // For example, retloc 1 becomes 0x01, or 0x81 with checkArg0.
	  newBytes[1] = (byte) (checkArg0 ? (retloc - 0x80) : retloc);
	  newBytes[2] = (byte) excess;
	  meth.inline(newBytes);
	  return;
	}
    }

  void doInvoke (BCOMethod meth, OpData op)
    {
      // Nope, we don't inline these yet.

      meth.failInlining();
    }

  void doOp (BCOMethod meth, OpData op, int push, int pop,
	     boolean checks)
    {
      doAnyOp(meth, op, opBytes(op), push, pop, checks);
    }

  void doPop (BCOMethod meth, int words)
    {
      stackSize -= words;
    }

  /**
   * Loads must come from consecutive slots. aload_0 then iload_1 continues the run, while aload_0
   * then iload_2 fails. A long load adds two words, so lload_1 can be followed by iload_3.
   */
  void doPush (BCOMethod meth, int words, int loc)
    {
      if (stackSize == 0)
	stackBase = loc;
      else if (stackBase + stackSize != loc)
	meth.failInlining();

      stackSize += words;
    }

  void doPutField (BCOMethod meth, OpData op)
    {
      BCOField field = (BCOField) bcopt.getMember(meth.vcode, vc, op, false);

      if (field == null)
	meth.failInlining();
      else
	{
	  byte[] newBytes = field.quickAccessor(false);

	  if (newBytes == null)
	    meth.failInlining();
	  else
	    doAnyOp(meth, op, newBytes, 2, 0, true);
	}
    }

  /**
   * Settles bodies that reach a return through doInline with a null op, which uses the wide drop.
   */
  void doReturn (BCOMethod meth, int retWords)
    {
      int argCount = meth.getArgCount() + (meth.isStatic() ? 0 : 1);

      
      if (retWords == 0)
	{
	doInline(meth, null, opBytes(null), argCount, 0, 0);
      }
      else
	{
	  // For example, a static int method whose body is iload_0 then ireturn has argCount 1 and
	  // stackNext 1. That gives excess 0 and retloc 0, which encode as the wide drop opcode
	  // followed by 0 and 0.
	  int stackNext = stackBase + stackSize;

	  doInline(meth, null, opBytes(null), argCount - stackNext,
		   retWords, stackNext - retWords);
	}
    }

  /**
   * Copies the op's bytes into a zeroed three-byte buffer; a null op yields three zero bytes.
   */
  byte[] opBytes (OpData op)
    {
      byte[] newBytes = new byte[3];

      int oplen = (op == null) ? 0 : op.getLength();

      for (int i = 0; i < oplen; i++)
	newBytes[i] = (byte)op.at(i);
      return newBytes;
    }

  /**
   * Gives the words a return opcode leaves on the stack, and -1 for anything that is not a return,
   * which doAnyOp treats as failure.
   */
  int returnWords (int opcode)
    {
      switch (opcode)
	{
	case opc_areturn:
	case opc_freturn:
	case opc_ireturn:
	    return 1;
	case opc_lreturn:
	case opc_dreturn:
	  return 2;
	case opc_return:
	  return 0;
	default:
	  return -1;
	}
    }
}


}
