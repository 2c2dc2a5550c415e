/*
 * Named photo spec with pixel width and height, Serializable so it can be put into Bundles and
 * intents.
 */
package com.galvavo.camera.model;

import java.io.Serializable;

/**
 * 证件照规格，宽高为300dpi下的像素
 */
public class PicSize implements Serializable {
    public String name;
    public int width;
    public int height;

    public PicSize(String name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }
}
