/*
 * Plain data holders for a body detection result: a count and a list of people, each with a scored
 * bounding box and a set of named keypoints.
 */
package com.galvavo.camera.model;

import java.util.List;

public class BodyData {
    public List<BodyInfo> person_info;
    /**
     * Stored apart from person_info; nothing here keeps it equal to the list size.
     */
    public int person_num;

    public static class BodyInfo {
        public Location location;
        public BodyPart body_parts;
    }

    public static class Location {
        public float left;
        public float top;
        public float width;
        public float height;
        public float score;
    }

    public static class BodyPart {
        public PartInfo nose;
        public PartInfo left_eye;
        public PartInfo right_eye;
        public PartInfo left_ear;
        public PartInfo right_ear;
        public PartInfo left_mouth_corner;
        public PartInfo right_mouth_corner;
        public PartInfo top_head;
        public PartInfo left_shoulder;
        public PartInfo right_shoulder;

        /**
         * One keypoint: a position plus its own score.
         */
        public static class PartInfo {
            public float x;
            public float y;
            public float score;
        }
    }
}
