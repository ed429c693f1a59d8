/*
 * Stand-in for the image-chooser library's VideoChooserListener, which no package registry serves:
 * only the members this app calls.
 */
package com.kbeanie.imagechooser.api;

public interface VideoChooserListener {
    void onVideoChosen(ChosenVideo video);

    void onError(String reason);
}
