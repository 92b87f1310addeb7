/*
 * Event wrapping a list of PhotoModel items by reference, so later changes to that list show
 * through the event.
 */
package com.view.asim.event;

import com.view.asim.model.PhotoModel;

import java.util.ArrayList;

public class ImageChooseEvent {
    public ArrayList<PhotoModel> photos;

    public ImageChooseEvent(ArrayList<PhotoModel> data) {
        photos = data;
    }
}
