/*
 * Public, mutable holder for a track's artist, album and year.
 */
package com.mivorio.dev519296.app769511;

public class TrackInfo
{
    public String artist, album, year;
}
