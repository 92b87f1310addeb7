/*
 * Marker event with no fields; the type alone signals completion.
 */
package com.view.asim.event;

public class GenerateQRCodeFinishEvent {

    public GenerateQRCodeFinishEvent(){}
}
