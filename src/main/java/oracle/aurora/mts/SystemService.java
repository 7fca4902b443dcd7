package oracle.aurora.mts;

import com.sun.server.realm.User;

import oracle.aurora.mts.session.DynamicIdentityBlock;

/**
   <P>A Service that evaluates identity blocks for a user
   through the shared identity manager.
   </P>
   */
public class SystemService extends Service {
    protected Object evaluateForUser(DynamicIdentityBlock aBlock, User identity) 
        throws Exception 
    {
        // Delegates to the IDENTITY_MANAGER shared through Service.
        return super.IDENTITY_MANAGER.evaluateForUser(aBlock, identity);
    }

    protected void setInitialSessionIdentity() {
        super.setInitialSessionIdentity();
    }

}
