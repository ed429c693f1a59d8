/*
 * Stand-in for the image-chooser library's ChosenVideo, which no package registry serves: only the
 * members this app calls.
 */
package com.kbeanie.imagechooser.api;

public class ChosenVideo {
    private final String mVideoFilePath;

    ChosenVideo(String videoFilePath) {
        mVideoFilePath = videoFilePath;
    }

    public String getVideoFilePath() {
        return mVideoFilePath;
    }
}
