/*
 * Plain record pairing a user id with that member's title.
 */
package com.belletor.pttlib.model;

public class DepMember {
    public int uid;
    public String title;
}
