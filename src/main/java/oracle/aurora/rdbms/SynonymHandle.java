package oracle.aurora.rdbms;

import java.sql.SQLException;

import oracle.sql.CHAR;
import oracle.sql.CharacterSet;

public
final
class		SynonymHandle
	extends Handle
{
/**
 * Target caches filled by create() or by lookups. target is the String form of targetAsCHAR.
 */
private CHAR		targetAsCHAR;
private String		target;
private Schema		targetSchema;

SynonymHandle(
	String	name,
	Schema	schema,
	long	index
)
{
	super(name, schema, index);
}

static private native
void		create(
 String		name,
 int		ownerNumber,
 CHAR		target,
 int		targetOwnerNumber,
 boolean	replace,
 HandleHolder	holder,			// result
 String		addition
 )
	throws NameInUseException, WouldReplaceException,
	       ModifyPermissionException;

/**
 * Create a synonym in schema, targeted at target in targetSchema.
 *
 * <p>
 * If the new synonym is a duplicate and 'replace' is true, the old
 * version is erased and replaced with the new version.
 * Returns null if the target name cannot be converted.
 *
 * @see oracle.aurora.rdbms.Schema
 *
 * @param name		name of synonym
 * @param schema	null for current schema
 * @param target	name of target object
 * @param targetSchema	null for current schema
 * @param replace	true to replace existing definition
 */
static
public
SynonymHandle	create(
 String		name,
 Schema		schema,		// null for currentSchema
 String		target,
 Schema		targetSchema,	// null for currentSchema
 boolean	replace		// Replace existing synonym; otherwise raise error if exists.
 )
	throws NameInUseException, WouldReplaceException,
	ModifyPermissionException
{
	CHAR targetAsCHAR = null;

	try {
		// A SQLException while building the CHAR makes create return null before anything is
		// created.
		targetAsCHAR = new CHAR(target,CharacterSet.make(-1));
	}
	catch (SQLException e) {
		return null;
	}

	// The caller's string is kept so that target() does not need to convert the CHAR back.
	SynonymHandle h = create(name, schema,  targetAsCHAR, targetSchema,  replace);

	if (h != null)
		h.target = target;

	return h;
}

/**
 * Create a synonym in schema, targeted at target in targetSchema.
 *
 * <p>
 * If the new synonym is a duplicate and 'replace' is true, the old
 * version is erased and replaced with the new version.
 *
 * @see oracle.aurora.rdbms.Schema
 *
 * @param name		name of synonym
 * @param schema	null for current schema
 * @param target	name of target object
 * @param targetSchema	null for current schema
 * @param replace	true to replace existing definition
 */
static
public
SynonymHandle	create(
 String		name,
 Schema		schema,		// null for currentSchema
 CHAR		target,
 Schema		targetSchema,	// null for currentSchema
 boolean	replace		// Replace existing synonym; otherwise raise error if exists.
 )
	throws NameInUseException, WouldReplaceException,
	       ModifyPermissionException
{
	// The synonym's schema and the target's schema each default to the current schema
	// independently.
	if (schema == null)
		schema = Schema.currentSchema();

	int	ownerNumber = schema.ownerNumber();

	if (targetSchema == null)
		targetSchema = Schema.currentSchema();

	int	targetOwnerNumber = targetSchema.ownerNumber();

	HandleHolder	holder = new HandleHolder();

	create(
		name,
		ownerNumber,
		target,
		targetOwnerNumber,
 		replace,
		holder,			// result
		"" +
		"SynonymHandle.create for " +
		schema.toString() +
		"." +
		name
	);

	// Reuses a handle the native call already knows. Otherwise one is built from the holder's name
	// and index.
	SynonymHandle h = (SynonymHandle) holder.handle;

	if (h == null)
		h = new SynonymHandle(holder.name, schema, holder.index);

	// Set here so the accessors below do not call the native lookup on a freshly created synonym.
	h.targetAsCHAR = target;
	h.targetSchema = targetSchema;
	h.target = null;

	return h;
}

/**
 * Looks up the target schema; clears the cached target if there is none.
 */
private
void		lookupTarget()
	throws ObjectTypeChangedException
{
	// A negative owner number means no target was found. In that case both the target schema and
	// the CHAR cache are cleared.
	int ownerNumber = lookupTarget("" + this + ".lookupTarget");

	if (ownerNumber >= 0)
		targetSchema = Schema.lookup(ownerNumber);
	else {
		targetSchema = null;
		targetAsCHAR = null;
	}
}
private native
int		lookupTarget(String addition)
	throws ObjectTypeChangedException;
public
String		target()
	throws ObjectTypeChangedException
{
	// Derived from targetAsCHAR(). It stays null when there is no target, so the next call tries
	// again.
	if (target == null) {
		targetAsCHAR();

		if (targetAsCHAR != null)
			target = targetAsCHAR.toString();
	}

	return target;
}
public
CHAR		targetAsCHAR()
	throws ObjectTypeChangedException
{
	if (targetAsCHAR == null)
		lookupTarget();

	return targetAsCHAR;
}
public
Schema		targetSchema()
	throws ObjectTypeChangedException
{
	// The lookup runs only while the cache is null, so a missing target is looked up again on
	// every call.
	if (targetSchema == null)
		lookupTarget();

	return targetSchema;
}

public
int		type()
{
	return SYNONYM;
}
}
