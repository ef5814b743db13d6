package com.dormelio.net;

import java.security.Principal;

/**
 * This is a small class to combine the two certificate principals so they can
 * be stored in a hashtable easily.
 *
 */

public class CertPrincipals
{
   public Principal subject;
   public Principal issuer;

   public CertPrincipals(Principal s, Principal i)
   {
      subject = s;
      issuer = i;
   }


   public boolean equals(Object o)
   {
      if (!(o instanceof CertPrincipals)) {
         return (false);
      }

      CertPrincipals cp = (CertPrincipals)o;

      // Both principals must be non-null, or equals() and hashCode() throw NullPointerException.
      return (subject.equals(cp.subject) && issuer.equals(cp.issuer));
   }


   public int hashCode()
   {
      // XOR ignores order, so a swapped subject and issuer hash alike while still being unequal.
      return (subject.hashCode() ^ issuer.hashCode());
   }
}
