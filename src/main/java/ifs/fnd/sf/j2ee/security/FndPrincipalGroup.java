/*
 * Named group of principals kept in insertion order in a linked list, with at most one entry for
 * each principal as judged by the members' equals. addMember and removeMember return whether the
 * membership actually changed.
 */
package ifs.fnd.sf.j2ee.security;

import java.security.Principal;
import java.security.acl.Group;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

public class FndPrincipalGroup implements Group
{
    private String name;
    private Collection<Principal> members = new LinkedList<Principal>();
    
    public FndPrincipalGroup(String name)
    {
        this.name = name;
    }

    public boolean addMember(Principal principal)
    {
        // The duplicate check uses equals, so two FndPrincipal objects with the same id count as
        // one member; the contains scan is linear in the group size.
        if (!this.members.contains(principal)) {
            return members.add(principal);
        }
        else {
            return false;
        }
    }

    public String getName()
    {
        return name;
    }

    public boolean isMember(Principal principal)
    {
        return members.contains(principal);
    }

    public Enumeration<Principal> members()
    {
        // The enumeration reads the live list, so adding or removing members while enumerating
        // makes the underlying iterator fail.
        return Collections.enumeration(members);
    }

    public boolean removeMember(Principal principal)
    {
        if (members.contains(principal)) {
            return members.remove(principal);
        }
        else {
            return false;
        }
    }

    public String toString()
    {
        // Prints the class name rather than the group name, followed by the members separated by
        // "; ". For example, two members give "ifs.fnd.sf.j2ee.security.FndPrincipalGroup:
        // [FndPrincipal: A; FndPrincipal: B]".
        StringBuilder s = new StringBuilder(FndPrincipalGroup.class.getName());
        s.append(": [");
        Iterator itr = members.iterator();
        while (itr.hasNext()) {
            s.append(itr.next());
            if (itr.hasNext()) {
                s.append("; ");
            }
        }
        s.append("]");
        return s.toString();
    }
}
