/*
 * Plain holder for one string field named foreground.
 */
package com.galvavo.camera.model;

public class SegData {
    public String foreground;
}
