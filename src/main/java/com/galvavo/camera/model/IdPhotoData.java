/*
 * Holds a status flag and two base64 image strings, one standard and one HD.
 */
package com.galvavo.camera.model;

public class IdPhotoData {
    public String image_base64_standard;
    public String image_base64_hd;
    public boolean status;
}
