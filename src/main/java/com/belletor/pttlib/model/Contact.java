package com.belletor.pttlib.model;

/**
 * Either a department or a user, told apart by isDepartment.
 */
public class Contact {
    public boolean isDepartment;
    public int userDepId;
    public int iId;
    public String name;
    public String title;

    public int depth; // -1 for user, 0-N for department
    public boolean expand;	// valid for department only
}
