package com.galvavo.camera.model;

/**
 * 六寸排版API响应数据
 */
public class SixInchLayoutData {
    /**
     * 处理状态
     */
    public boolean status;
    
    /**
     * 排版结果图片的base64编码
     */
    public String image_base64;
}
