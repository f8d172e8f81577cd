/*
 * Security principal identified only by a directory user id, which serves as its name, its
 * equality key and its hash key. The constructor rejects null, so equals and hashCode never meet a
 * null id.
 */
package ifs.fnd.sf.j2ee.security;

import java.io.Serializable;
import java.security.Principal;

public class FndPrincipal implements Principal, Serializable
{
    private String directoryId;
    
    public FndPrincipal(String directoryId)
    {
        if (directoryId == null) {
            throw new IllegalArgumentException("FndPrincipal: 'directoryId' may not be null");
        }
        this.directoryId = directoryId;
    }

    public boolean equals(Object o)
    {
        if (o == null) {
            return false;
        }
        else if (this == o) {
            return true;
        }
        else if (!(o instanceof FndPrincipal)) {
            return false;
        }
        else {
            FndPrincipal that = (FndPrincipal)
            o;
            // Ids are compared case-sensitively, so "ABC" and "abc" are different principals.
            if (getName().equals(that.getName())) {
                return true;
            }
            return false;
        }
    }
    
    public String getName()
    {
        return directoryId;
    }

    public int hashCode()
    {
        return directoryId.hashCode();
    }

    public String toString()
    {
        return "FndPrincipal: " + directoryId;
    }
}
