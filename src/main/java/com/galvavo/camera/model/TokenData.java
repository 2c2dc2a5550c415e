/*
 * Plain holder for one access token string.
 */
package com.galvavo.camera.model;

public class TokenData {
    public String access_token;
}
