/*
 * Holds one broadcast entry, with the caster's id, its URL and the cover bytes, all filled in by
 * the constructor.
 */
package com.belletor.pttlib.model;

public class Casting {
    public int casterId;
    public String castingUrl;
    public byte[] cover;

    public Casting(int casterId, String castingUrl, byte[] cover) {
        this.casterId = casterId;
        this.castingUrl = castingUrl;
        this.cover = cover;
    }
}
