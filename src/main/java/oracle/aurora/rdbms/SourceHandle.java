package oracle.aurora.rdbms;

import java.io.UnsupportedEncodingException;

import sun.io.ByteToCharConverter;
import sun.io.CharToByteConverter;
import sun.io.MalformedInputException;

/**
 * Handle for a source object in a schema. The source text is cached as characters the first time
 * it is read.
 */
public
final
class		SourceHandle
	extends Handle
{
/**
 * Decoded text that source() caches. It stays null until a decode succeeds, so a failed decode is
 * tried again on the next call.
 */
char[]
		chars;

SourceHandle(
	String	name,
	Schema	schema,
	long	index
)
{
	super(name, schema, index);
}

/**
 * Create a source object in the Database from a String
 *
 *<p>
 * If the new object is a duplicate and 'replace' is true, the old
 * object is erased and replaced with the new object.
 *
 * @see oracle.aurora.rdbms.Schema
 *
 * @param source	source text
 * @param name		name of object
 * @param schema	null for the current schema
 * @param resolver	null for the default resolver
 * @param definers	passed through to the object creation
 * @param replace	true to replace existing definition(s)
 *
 * @exception NameInUseException if name is in use by a different type
 * @exception WouldReplaceException if duplicate and replace is false
 * @exception ModifyPermissionException if duplicate insufficient permissions
 */
static
public
SourceHandle	create(
 String		source,
 String		name,
 Schema		schema,		// via currentSchema
 Resolver	resolver,	// via defaultResolver
 boolean	definers,
 boolean	replace
 )
	throws NameInUseException, WouldReplaceException,
	ModifyPermissionException

{
  // Goes through the char[] overload, so a string that cannot be encoded as UTF8 makes this return
  // null.
  return create(source.toCharArray(), name, schema, resolver, definers,
		replace);
}

/**
 * Fills holder with an existing handle, or with the name and index for a new one. The last
 * argument labels the call with the caller's schema and name.
 */
static private native
void		create(
 byte[]		UTF8Source,
 String		name,
 int		schemaNumber,
 String[]	patterns,
 int[]		ownerNumbers,
 boolean	definers,
 boolean	replace,
 HandleHolder	holder,		// result
 String		addition
 )
	throws NameInUseException, WouldReplaceException,
	ModifyPermissionException;

/**
 * Create a source object in the Database from UTF8 bytes
 *
 *<p>
 * If the new object is a duplicate and 'replace' is true, the old
 * object is erased and replaced with the new object.
 *
 * @see oracle.aurora.rdbms.Schema
 *
 * @param UTF8Source	source text in UTF8
 * @param name		name of object
 * @param schema	null for the current schema
 * @param resolver	null for the default resolver
 * @param definers	passed through to the object creation
 * @param replace	true to replace existing definition(s)
 *
 * @exception IllegalArgumentException if schema is a NoSchema
 * @exception NameInUseException if name is in use by a different type
 * @exception WouldReplaceException if duplicate and replace is false
 * @exception ModifyPermissionException if duplicate insufficient permissions
 */
static
public
SourceHandle	create(
 byte[]		UTF8Source,
 String		name,
 Schema		schema,		// via currentSchema
 Resolver	resolver,	// via defaultResolver
 boolean	definers,
 boolean	replace
 )
	throws NameInUseException, WouldReplaceException,
	ModifyPermissionException
{
	// The default is filled in before the NoSchema test, so the current schema is checked too.
	if (schema == null)
		schema = Schema.currentSchema();

	if (schema instanceof NoSchema)
		throw new IllegalArgumentException("Schema instanceof NoSchema");

	if (resolver == null)
		resolver = Resolver.defaultResolver();

	int	id = schema.ownerNumber();
	HandleHolder	holder = new HandleHolder();

	// The resolver is passed as its patterns and owner numbers, not as an object.
	create(UTF8Source, name, id, resolver.patterns(), resolver.ownerNumbers(),
	       definers, replace, holder,
	       "SourceHandle.create for " + schema.toString() + "." + name);

	// A handle the native call already knows is reused. Otherwise one is built from the name and
	// index it wrote into the holder.
	SourceHandle h = (SourceHandle) holder.handle;

	if (h == null)
		h = new SourceHandle(holder.name, schema, holder.index);

	// The caller's byte array itself is kept on the handle, so later changes to that array are
	// seen through it. A reused handle decodes the new text again.
	h.data = UTF8Source;
	h.chars = null;

	return h;
}

/**
 * Create a source object in the Database from unicode characters
 *
 * <p>
 * If the new object is a duplicate and 'replace' is true, the old
 * object is erased and replaced with the new object.
 * Returns null if the source cannot be converted to UTF8.
 *
 * @see oracle.aurora.rdbms.Schema
 *
 * @param UNICODEsource	source text
 * @param name		name of object
 * @param schema	null for the current schema.
 * @param resolver	null for the default resolver.
 * @param definers	passed through to the object creation.
 * @param replace	true to replace existing definition.
 *
 * @exception NameInUseException if name is in use by a different type
 * @exception WouldReplaceException if duplicate and replace is false
 * @exception ModifyPermissionException if duplicate insufficient permissions
 */
static
public
SourceHandle	create(
 char[]		UNICODEsource,
 String		name,
 Schema		schema,		// via currentSchema
 Resolver	resolver,	// via defaultResolver
 boolean	definers,
 boolean	replace
 )
	throws NameInUseException, WouldReplaceException,
	ModifyPermissionException
{
	byte[]	UTF8Source = null;
	try {
		// A malformed input or a missing UTF8 converter leaves UTF8Source null. The method then
		// returns null before anything is created.
		UTF8Source = CharToByteConverter.getConverter("UTF8").
		             convertAll(UNICODEsource);
	}
	catch (MalformedInputException e) {}
	catch (UnsupportedEncodingException e) {}

	if (UTF8Source == null)
		return null;

	return create(UTF8Source, name, schema, resolver, definers, replace);
}

/**
 * returns the classes derived from this source
 *
 * @return array of derived classes, or null if none were reported
 */
public
ClassHandle[]	derivedClasses()
	throws ObjectTypeChangedException
{
	// derivees(true) builds a ClassHandle[], so this cast holds.
	return (ClassHandle[])derivees(true);
}

/**
 * returns the resources derived from this source
 *
 * @return array of derived resources, or null if none were reported
 */
public
ResourceHandle[]	derivedResources()
	throws ObjectTypeChangedException
{
	return (ResourceHandle[])derivees(false);
}
/**
 * Returns null when the native call reports nothing. Otherwise each holder is interned in the same
 * order, and an empty report gives an empty array.
 */
private
Handle[]	derivees(
 boolean	classesp
 )
	throws ObjectTypeChangedException
{
  HandleHolder[] holders =
	derivees(classesp, "" + this + ".derivees");

  if (holders == null)
    return null;

  int length = holders.length;

  // The array is created with the concrete element type because the public callers cast it. A
  // plain Handle[] would fail that cast.
  if (classesp) {
    ClassHandle[] handles = new ClassHandle[length];
    for (int i = 0;  i < length;  i++)
      handles[i] = ClassHandle.intern(holders[i]);
    return handles;
  } else {
    ResourceHandle[] handles = new ResourceHandle[length];
    for (int i = 0;  i < length;  i++)
      handles[i] = ResourceHandle.intern(holders[i]);
    return handles;
  }
}
private native
HandleHolder[]	derivees(boolean classesp, String caller)
	throws ObjectTypeChangedException;

/** returns the holder's existing handle, or a new one if its schema is found */
public static
SourceHandle	intern(
 HandleHolder	holder
 )
{
  // Returns null when the holder has no handle and its owner number matches no schema, so callers
  // must handle null.
  SourceHandle result = (SourceHandle) holder.handle;

  if (null == result) {
    Schema schema = Schema.lookupFixed(holder.ownerNumber);

    if (null != schema) result = new SourceHandle(holder.name, schema, holder.index);
  }

  return result;
}

/**
 * setResolver sets the Resolver object the SourceHandle will use.
 */
public
void		setResolver(	Resolver	newResolver)
	throws ObjectTypeChangedException
{
	doSetResolver(newResolver);
}

/**
 * returns the source text for the referenced object, decoded from UTF8;
 * null if it cannot be decoded
 */
public
char[]		source()
	throws ObjectTypeChangedException
{
	// Decoded only once. A decode failure returns null and leaves the cache empty.
	if (chars == null) {
	  try {
	    chars = ByteToCharConverter.getConverter("UTF8").
	            convertAll(data());
	  }
	  catch (MalformedInputException e) {}
	  catch (UnsupportedEncodingException e) {}
	}

	return chars;
}

/**
 * Returns a number denoting the object type
 */
public
int		type()
{
	return SOURCE;
}
}
