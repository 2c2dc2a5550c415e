/*
 * Carries a face detection response: status and messages, the face count and list, and the image
 * size. Helpers check the result and pull out the first face's box.
 */
package com.galvavo.camera.model;

import java.util.List;

/**
 * 人脸检测响应数据
 */
public class NewFaceDetectData {
    // 基础字段
    public boolean status;
    public String msg;
    public String model_used;
    public String image_path;
    public String error;

    // 人脸检测结果
    public int face_count;
    public List<Face> faces;

    // 图像信息
    public ImageInfo image_info;

    /**
     * 单个人脸检测结果
     */
    public static class Face {
        // 人脸矩形框
        public Rectangle rectangle;

        // 人脸中心点坐标
        public Center center;

        // 人脸面积
        public int area;

        // 检测置信度
        public float confidence;

        // 翻滚角度
        public float roll_angle;

        // 人脸关键点
        public Landmarks landmarks;
    }

    /**
     * 人脸矩形框坐标
     */
    public static class Rectangle {
        public int left;    // 左边界X坐标
        public int top;     // 上边界Y坐标
        public int width;   // 宽度
        public int height;  // 高度

        /**
         * 获取右边界坐标
         */
        public int getRight() {
            // Exclusive edge: left 10 and width 20 give 30.
            return left + width;
        }

        /**
         * 获取下边界坐标
         */
        public int getBottom() {
            return top + height;
        }

        /**
         * 验证矩形有效性
         */
        public boolean isValid() {
            // Zero size or a negative origin fails; for example, left -1 with width 50 is invalid.
            return width > 0 && height > 0 && left >= 0 && top >= 0;
        }
    }

    /**
     * 人脸中心点坐标
     */
    public static class Center {
        public float x;
        public float y;
    }

    /**
     * 人脸关键点坐标
     */
    public static class Landmarks {
        /**
         * This class fixes neither the length nor the order of each array.
         */
        public float[] left_eye;      // 左眼坐标
        public float[] right_eye;     // 右眼坐标
        public float[] nose;          // 鼻尖坐标
        public float[] left_mouth;    // 左嘴角坐标
        public float[] right_mouth;   // 右嘴角坐标
    }

    /**
     * 图像信息
     */
    public static class ImageInfo {
        public int width;      // 图像宽度
        public int height;     // 图像高度
        public int channels;   // 通道数
    }

    /**
     * 验证响应数据有效性
     */
    public boolean isValid() {
        // face_count is checked as a number, not against faces.size(), so a count of 3 with a
        // one-element list still passes.
        return status && face_count > 0 && faces != null && !faces.isEmpty();
    }

    /**
     * 获取第一个人脸的矩形框
     */
    public Rectangle getFirstFaceRectangle() {
        // isValid guards faces.get(0) against null or empty lists. The returned rectangle may
        // still be null, and it is not checked with Rectangle.isValid.
        if (isValid()) {
            return faces.get(0).rectangle;
        }
        return null;
    }
}
