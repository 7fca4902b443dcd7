/*
 * Switches the database schema identity for a supplied block and reauthorizes the session as a
 * database user. evaluateForUser accepts only a Schema and evaluates the block between a push and
 * a pop of that schema; reauthorize accepts only a DbmsUser and passes its owner number to the
 * reauthorization call.
 */
package oracle.aurora.mts.session.rdbms;

import com.sun.server.realm.User;

import oracle.aurora.mts.session.DynamicIdentityBlock;
import oracle.aurora.mts.session.Session;
import oracle.aurora.mts.session.SessionIdentityManager;
import oracle.aurora.rdbms.CurrentSchemaManager;
import oracle.aurora.rdbms.DbmsJava;
import oracle.aurora.rdbms.DbmsUser;
import oracle.aurora.rdbms.ReauthHolder;
import oracle.aurora.rdbms.Schema;

class IdentityManager extends CurrentSchemaManager implements SessionIdentityManager{
    public Object evaluateForUser(DynamicIdentityBlock aBlock, User identity) throws Exception {
	Schema schema;
	try {
	    schema = (Schema) identity;
	} catch (ClassCastException e) {
	    throw new IllegalArgumentException("Must be "+Schema.class.getName());
	}
	try {
	    __pushSchema(schema);

	    return aBlock.value();

	} finally {
	    // Runs in finally so the schema is popped even when value() throws.
	    __popSchema(schema);
	}
    }

    public void reauthorize(User identity) {
	DbmsUser schema;
	try {
	    schema = (DbmsUser) identity;
	} catch (ClassCastException e) {
	    throw new IllegalArgumentException("Must be "+DbmsUser.class.getName());
	}

	ReauthHolder id = new ReauthHolder();
	id.userid = schema.ownerNumber();

	// flag 2 marks the system user
	int mode = 0;
	if (Session.THIS_SESSION.sessionRealm().systemUser().equals(identity))
	    mode |= 2;
	__reauthorize(id, DbmsJava.DB_USERID, mode);
    }
}
