/*
 * Department node, linked to its parent through parentId, that holds its members in a map keyed by
 * integer.
 */
package com.belletor.pttlib.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Department {
    public int depId;
    public int parentId;
    public String name;
    public Map<Integer, DepMember> allMembers;//all members of this department
    public Department() {
        // A concurrent map lets one thread change members while another reads them.
        allMembers = new ConcurrentHashMap<Integer, DepMember>();
    }
}
