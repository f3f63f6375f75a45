package com.wellerix.nav.mapreduce.yarn;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Interceptor to fetch the {@link GSSCredential} required for the cxf client to authenticate with
* Kerberos.
*/
class KerberosInterceptor extends AbstractPhaseInterceptor<Message> {

 private static final Logger LOG =
     LoggerFactory.getLogger(KerberosInterceptor.class);

 /**
  * Constructor registers interceptor in the post-logical phase.
  */
 KerberosInterceptor() {
   super(Phase.POST_LOGICAL);
 }

 @Override
 public void handleMessage(Message message) throws Fault {
   // Only create a credential if the message does not carry one yet.
   try {
     // The credential is keyed by its class name and created only when absent, so a credential
     // already on the message is kept. It uses the default credentials of the current login for
     // both initiating and accepting.
     if (!message.containsKey(GSSCredential.class.getName())) {
       GSSCredential credential =
           GSSManager.getInstance().createCredential(GSSCredential.INITIATE_AND_ACCEPT);
       message.put(GSSCredential.class.getName(), credential);
     }
   } catch (GSSException e) {
     LOG.error("Unable to fetch GSSCredential.", e);
     // GSSException is checked and handleMessage declares only Fault, so it is wrapped; this
     // aborts the request.
     throw new RuntimeException(e.getMessage(), e);
   }
 }
}
